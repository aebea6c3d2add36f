/*
 * Plain data holder for a category name, an array of subcategory names and an array of tile lists.
 */
package com.cytevo.tiledmapmaker.utils;

import com.cytevo.tiledmapmaker.items.MapMakerTileBase;

import java.util.ArrayList;

public class CategoryTiles {
    public String categoryName;
    public String[] categorySubName;
    public ArrayList<MapMakerTileBase>[] tileStruct;
}
