/*
 * Callback that receives a MapMakerSubCategoryAdapter through onNotify.
 */
package com.cytevo.tiledmapmaker.listeners;

import com.cytevo.tiledmapmaker.adapter.MapMakerSubCategoryAdapter;

public interface MapMakerOnMainViewNotifyListener {
    void onNotify(MapMakerSubCategoryAdapter adapter);
}
