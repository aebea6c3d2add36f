package com.cytevo.advmapmaker.listeners;

import android.view.View;

/**
 * A click on a row of the map lists. type is "item_menu" for the row's menu button and "itemView"
 * for the row itself; item is the row's MapMakerMapFile or ParseObject.
 */
public interface MapMakerOnMapListClickListener {
    void onItemClicked(Object item, String type, View view);
}
