/*
 * Callbacks that receive the owned SKU strings, or report no logged-in user, a failure or being
 * offline.
 */
package com.cytevo.framework.listeners;

import java.util.ArrayList;

public interface OnWalletPackageListener {
    void onPackageCheck(ArrayList<String> ownedSkus);

    void onUserNotLogged();

    void onFailed();

    void onOffline();
}
