/*
 * A single callback that takes an item and a string naming the click type.
 */
package com.cytevo.framework.listeners;

public interface OnClickListenerAdapterItem {
    void onClickItem(Object item, String typeClick);
}
