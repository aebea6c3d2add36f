package com.cytevo.framework.utils;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cytevo.framework.config.InappConfig;
import com.cytevo.framework.listeners.OnPurchaseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play Billing for the whole app: one connection, the SKU details of the InappConfig lists,
 * the owned purchases and the purchase flow. The store is ready once it is connected and the
 * in-app details have arrived; until then getInappList is null and nothing counts as bought.
 */
public class InappHandler implements PurchasesUpdatedListener, SkuDetailsResponseListener {

    private static InappHandler instance;

    private BillingClient billingClient;
    private InappConfig cfg;
    private List<SkuDetails> inappList;
    private List<SkuDetails> subsList = new ArrayList<>();
    private Runnable onBillingReady;
    private OnPurchaseListener purchaseListener;

    public static InappHandler getInstance() {
        if (instance == null) {
            instance = new InappHandler();
        }
        return instance;
    }

    /**
     * Connects to the store unless a connection is open or opening, then loads the SKU details.
     */
    public void prepareBilling(Activity activity, InappConfig cfg) {
        this.cfg = cfg;
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this).enablePendingPurchases().build();
        }
        if (billingClient.isReady()) {
            querySkuDetails();
        } else if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        querySkuDetails();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // The next prepareBilling connects again.
                }
            });
        }
    }

    public boolean isStoreReady() {
        return billingClient != null && billingClient.isReady() && inappList != null;
    }

    /** Runs once, when the store next becomes ready. */
    public void setOnBillingReady(Runnable onBillingReady) {
        this.onBillingReady = onBillingReady;
    }

    /** The in-app details first, then the subscription ones when the config has any. */
    private void querySkuDetails() {
        if (inappList != null) {
            fireReady();
            return;
        }
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(cfg.getInappSkus())
                .setType(BillingClient.SkuType.INAPP).build(), this);
    }

    /**
     * The store's answer to querySkuDetails: the first one holds the in-app details, a second
     * one the subscription details.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) {
            return;
        }
        if (inappList == null) {
            inappList = details;
            if (cfg != null && cfg.getSubsSkus() != null && billingClient != null) {
                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(cfg.getSubsSkus())
                        .setType(BillingClient.SkuType.SUBS).build(), this);
                return;
            }
        } else {
            subsList = details;
        }
        fireReady();
    }

    private void fireReady() {
        Runnable ready = onBillingReady;
        if (ready != null && isStoreReady()) {
            onBillingReady = null;
            ready.run();
        }
    }

    /** Null until the store has sent the in-app details. */
    public List<SkuDetails> getInappList() {
        return inappList;
    }

    /** Empty when the app sells no subscription or the store has not answered. */
    public List<SkuDetails> getSubsList() {
        return subsList;
    }

    /** The bought in-app products the store reports; empty when it cannot be asked. */
    public List<Purchase> getPurchaseInappList(Activity activity, InappConfig cfg) {
        return getPurchases(activity, cfg, BillingClient.SkuType.INAPP);
    }

    public List<Purchase> getSubPurchaseList(Activity activity, InappConfig cfg) {
        return getPurchases(activity, cfg, BillingClient.SkuType.SUBS);
    }

    private List<Purchase> getPurchases(Activity activity, InappConfig cfg, String type) {
        if (billingClient == null && activity != null) {
            prepareBilling(activity, cfg);
        }
        List<Purchase> bought = new ArrayList<>();
        if (billingClient == null || !billingClient.isReady()) {
            return bought;
        }
        List<Purchase> purchases = billingClient.queryPurchases(type).getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // A pending purchase is not paid yet.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    bought.add(purchase);
                }
            }
        }
        return bought;
    }

    /**
     * Opens the store's purchase screen for sku; the result reaches listener. Without the store
     * or the product the listener hears of a failure at once.
     */
    public void startPurchase(Activity activity, String sku, OnPurchaseListener listener) {
        purchaseListener = listener;
        SkuDetails details = null;
        List<SkuDetails> all = new ArrayList<>(subsList);
        if (inappList != null) {
            all.addAll(inappList);
        }
        for (SkuDetails d : all) {
            if (d.getSku().equals(sku)) {
                details = d;
            }
        }
        BillingResult result;
        if (activity == null || billingClient == null || details == null) {
            result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build();
        } else {
            result = billingClient.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(details).build());
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && listener != null) {
            listener.onPurchaseFailed(result);
        }
    }

    /**
     * The store's answer to a purchase: a bought consumable is consumed, any other bought product
     * acknowledged, and the listener told; pending purchases wait for a later answer.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        OnPurchaseListener listener = purchaseListener;
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (cfg != null && cfg.isConsumable(purchase.getSku())) {
                    consume(purchase, listener);
                } else if (!purchase.isAcknowledged() && billingClient != null) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), ackResult -> { });
                }
                if (listener != null) {
                    listener.onPurchaseCompleted(purchase);
                }
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (listener != null) {
                listener.onUserCanceled();
            }
        } else if (listener != null) {
            listener.onPurchaseFailed(result);
        }
    }

    private void consume(Purchase purchase, OnPurchaseListener listener) {
        if (billingClient == null) {
            return;
        }
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (consumeResult, token) -> {
                    if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK && listener != null) {
                        listener.onConsumeCompleted(purchase);
                    }
                });
    }
}
