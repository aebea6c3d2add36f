package com.cytevo.tiledmapmaker.listeners;

/**
 * onMapModified matches MapMakerOnMapModifiedListener's name and signature, so one class can
 * implement both with one onMapModified.
 */
public interface MapMakerAddOnListener {
    void onMapModified();

    void onInvalidate();
}
