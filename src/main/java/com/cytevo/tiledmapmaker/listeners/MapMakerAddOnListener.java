package com.cytevo.tiledmapmaker.listeners;

/**
 * Both methods match MapMakerOnMapModifiedListener's name and signature, so one class can
 * implement both with one onMapModified.
 */
public interface MapMakerAddOnListener {
    void onMapModified();

    void onInvalidate();
}
