package com.cytevo.tiledmapmaker.listeners;

/**
 * Receives only an int id, never the item object itself.
 */
public interface MapMakerOnItemSelectedListener {
    void onItemListSelected(int id);
}
