/*
 * Plain record pairing category and subcategory numbers and a text with a subcategory adapter.
 */
package com.cytevo.tiledmapmaker.items;

import com.cytevo.tiledmapmaker.adapter.MapMakerSubCategoryAdapter;

public class MapMakerCategoryItem {
    public int category;
    public String text;
    public int subCategory;
    public MapMakerSubCategoryAdapter adapter;
}
