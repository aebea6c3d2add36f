/*
 * Purchase outcomes; InappHandler reports each bought product, a consumption, a cancel, or any
 * failure, including a product it cannot offer.
 */
package com.cytevo.framework.listeners;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface OnPurchaseListener {
    void onPurchaseCompleted(Purchase purchase);

    void onPurchaseFailed(BillingResult result);

    void onConsumeCompleted(Purchase purchase);

    void onUserCanceled();
}
