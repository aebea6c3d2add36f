/*
 * ColorView calls onColorViewReady once its view exists and onColorSelected on each swatch tap.
 */
package com.cytevo.framework.listeners;

public interface OnColorViewListener {
    void onColorViewReady();

    void onColorSelected(int selectedColor, String colorHex);
}
