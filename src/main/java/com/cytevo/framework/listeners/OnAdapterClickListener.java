package com.cytevo.framework.listeners;

import android.view.View;

/**
 * A click in an adapter row: the row's item, a tag naming what was clicked, and the clicked view.
 */
public interface OnAdapterClickListener {
    void onAdapterClick(Object item, String callback, View view);
}
