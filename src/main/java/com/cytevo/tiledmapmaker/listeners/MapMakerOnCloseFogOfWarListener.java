/*
 * Callback contract with one no-argument onCloseClicked, the same shape as
 * MapMakerOnCloseListener.
 */
package com.cytevo.tiledmapmaker.listeners;

public interface MapMakerOnCloseFogOfWarListener {
    void onCloseClicked();
}
