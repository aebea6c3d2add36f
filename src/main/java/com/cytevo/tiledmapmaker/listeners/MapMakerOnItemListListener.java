/*
 * Callback that receives a whole ArrayList of MapMakerDrawItem objects in one call.
 */
package com.cytevo.tiledmapmaker.listeners;

import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;

import java.util.ArrayList;

public interface MapMakerOnItemListListener {
    void onItemListChanged(ArrayList<MapMakerDrawItem> items);
}
