/*
 * Callback that receives only a label's string id through OnLabelAdded.
 */
package com.cytevo.tiledmapmaker.listeners;

public interface MapMakerOnLabelModifiedListener {
    void OnLabelAdded(String labelId);
}
