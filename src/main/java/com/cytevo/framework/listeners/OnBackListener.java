/*
 * A callback with no arguments, named for a back press.
 */
package com.cytevo.framework.listeners;

public interface OnBackListener {
    void onBackPressed();
}
