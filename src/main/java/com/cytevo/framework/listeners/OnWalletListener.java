/*
 * Callbacks that hand over a wallet ParseObject, or report a failure or being offline.
 */
package com.cytevo.framework.listeners;

import com.parse.ParseObject;

public interface OnWalletListener {
    void onWalletLoaded(ParseObject wallet);

    void onFailed();

    void onOffline();
}
