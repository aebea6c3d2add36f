/*
 * Callbacks for a fragment that is attached or ready, each with a screen number, and one for a
 * close action.
 */
package com.cytevo.framework.listeners;

import androidx.fragment.app.Fragment;

public interface OnFragmentListener {
    void onFragmentAttached(Fragment fragment, int screen);

    void onFragmentReady(Fragment fragment, int screen);

    void onFragmentCloseAction();
}
