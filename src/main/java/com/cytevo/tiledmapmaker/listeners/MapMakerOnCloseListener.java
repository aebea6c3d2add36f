/*
 * Callback contract with one no-argument onCloseClicked, the same shape as
 * MapMakerOnCloseFogOfWarListener.
 */
package com.cytevo.tiledmapmaker.listeners;

public interface MapMakerOnCloseListener {
    void onCloseClicked();
}
