/*
 * Callbacks that receive an int token amount, or report no logged-in user, a failure or being
 * offline.
 */
package com.cytevo.framework.listeners;

public interface OnWalletTokenListener {
    void onTokenReceived(int amount);

    void onUserNotLogged();

    void onFailed();

    void onOffline();
}
