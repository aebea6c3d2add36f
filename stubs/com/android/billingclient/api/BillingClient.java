/*
 * Stand-in for the client of Google Play Billing (a store service that no machine here has), with
 * the members the app calls. It connects at once, lists the products of its small catalogue, and
 * never takes a payment: a purchase answers that it did not go through, so nothing is owned. It
 * holds no purchase; only test code can give it one. Every answer comes on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
    }

    /** The store's products: id, type, title (with the app's name, as the store adds it), description, price. */
    private static final String[][] CATALOGUE = {
            {"com.cytevo.tiledmapmaker.support", SkuType.INAPP, "Support", "A gift to the makers of the app.", "$0.99"},
            {"com.cytevo.tiledmapmaker.noads", SkuType.INAPP, "No ads", "Removes the ads.", "$1.99"},
            {"com.cytevo.assets_pack.dungeon01", SkuType.INAPP, "Dungeon", "Dungeon tiles.", "$2.99"},
            {"com.cytevo.assets_pack.underground01", SkuType.INAPP, "Underground", "Cave and tunnel tiles.", "$2.99"},
            {"com.cytevo.assets_pack.js_construct01", SkuType.INAPP, "Constructs", "Construct tiles.", "$2.99"},
            {"com.cytevo.assets_pack.js_oozes_fungi01", SkuType.INAPP, "Oozes and fungi", "Ooze and fungus tiles.", "$2.99"},
            {"com.cytevo.assets_pack.js_scifi01", SkuType.INAPP, "Sci-fi", "Sci-fi tiles.", "$2.99"},
            {"com.cytevo.assets_pack.js_artificier01", SkuType.INAPP, "Artificer", "Workshop tiles.", "$2.99"},
            {"com.cytevo.assets_pack.js_farm01", SkuType.INAPP, "Farm", "Farm tiles.", "$2.99"},
            {"com.cytevo.assets_pack_token_female_1", SkuType.INAPP, "Female tokens", "Tokens of female characters.", "$2.99"},
            {"com.cytevo.assets_pack_token_male_1", SkuType.INAPP, "Male tokens", "Tokens of male characters.", "$2.99"},
            {"com.cytevo.assets_pack_token_monster_1", SkuType.INAPP, "Monster tokens", "Tokens of monsters.", "$2.99"},
    };
    private static final String APP_NAME = "(Tiled Map Maker)";

    /** The purchases the store holds: none, unless a test puts one here. */
    static final List<Purchase> held = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return state;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        state = ConnectionState.CONNECTING;
        main.post(() -> {
            state = ConnectionState.CONNECTED;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /** The catalogue's products among the ids asked for, of the type asked for; other ids are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            String[] row = row(sku);
            if (row != null && row[1].equals(params.type)) {
                details.add(new SkuDetails(sku, row[2] + APP_NAME, row[3], row[4]));
            }
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : held) {
            if (row(purchase.getSku())[1].equals(type)) {
                purchases.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /** The purchase screen opens, and the purchase does not go through: no store can take the payment. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.BILLING_UNAVAILABLE), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = heldPurchase(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = heldPurchase(params.purchaseToken);
        held.remove(purchase);
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(result(code), params.purchaseToken));
    }

    private static Purchase heldPurchase(String token) {
        for (Purchase purchase : held) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static String[] row(String sku) {
        for (String[] row : CATALOGUE) {
            if (row[0].equals(sku)) {
                return row;
            }
        }
        return null;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
