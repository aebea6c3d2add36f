/*
 * Callback for tile picking that receives a purchase id, a tile with its category and subcategory
 * indices, or a category position.
 */
package com.cytevo.tiledmapmaker.listeners;

import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;

public interface MapMakerOnSelectedTileListener {
    void onSelectedPurchaseTile(String purchaseId);
    void onSelectedTile(MapMakerTileStruct tile, int cat, int subCat);
    void onSelectedCategory(int position);
}
