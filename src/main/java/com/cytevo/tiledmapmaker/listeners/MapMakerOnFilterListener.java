/*
 * Callback that receives a filter name and that filter's new value, both as strings.
 */
package com.cytevo.tiledmapmaker.listeners;

public interface MapMakerOnFilterListener {
    void OnFilterListenerChanged(String filter, String value);
}
