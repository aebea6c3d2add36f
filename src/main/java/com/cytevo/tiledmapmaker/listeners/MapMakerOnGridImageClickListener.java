/*
 * Callback for a single-tap MotionEvent on the grid image, or for a tapped MapMakerLabelItem.
 */
package com.cytevo.tiledmapmaker.listeners;

import android.view.MotionEvent;

import com.cytevo.advmapmaker.items.MapMakerLabelItem;

public interface MapMakerOnGridImageClickListener {
    void onSingleClick(MotionEvent event);
    void onLabelClick(MapMakerLabelItem label);
}
