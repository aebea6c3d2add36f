/*
 * Callback that receives a single MapMakerDrawItem through onItemChanged.
 */
package com.cytevo.tiledmapmaker.listeners;

import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;

public interface MapMakerOnItemListener {
    void onItemChanged(MapMakerDrawItem item);
}
