package com.cytevo.tiledmapmaker.listeners;

/**
 * Receives only the number of selected items, never the items themselves.
 */
public interface MapMakerOnItemSelectedListener {
    void onItemListSelected(int numItems);
}
