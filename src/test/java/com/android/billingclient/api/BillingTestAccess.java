package com.android.billingclient.api;

import java.util.UUID;

/** The store stand-in holds no purchase and makes none: tests make and hold them here. */
public final class BillingTestAccess {
    private BillingTestAccess() {
    }

    /** A bought purchase of sku, as the store would report it. */
    public static Purchase purchase(String sku) {
        return new Purchase(sku, "t-" + UUID.randomUUID());
    }

    /** Makes the store hold a bought purchase of sku. */
    public static void hold(String sku) {
        BillingClient.held.add(purchase(sku));
    }

    public static void release() {
        BillingClient.held.clear();
    }
}
