package com.cytevo.tiledmapmaker.listeners;

/**
 * Callback with three no-argument methods, one for each of the item, pan and label tools.
 */
public interface MapMakerOnToolListener {
    void onItemClicked();
    void onPanClicked();
    void onLabelClicked();
}
