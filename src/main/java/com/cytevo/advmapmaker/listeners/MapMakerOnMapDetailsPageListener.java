package com.cytevo.advmapmaker.listeners;

/**
 * The details page's button, one call per state: download, update, open and send update.
 */
public interface MapMakerOnMapDetailsPageListener {
    void updateClicked();

    void downloadClicked();

    void sendUpdateClicked();

    void openClicked();
}
