package com.cytevo.tiledmapmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.config.StoreConfig;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The shop (J32) and the no-ads purchase (J34). No store answers here, so the tests feed the
 * store's answers (product details, purchases) to InappHandler themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    @Before
    public void freshBilling() throws Exception {
        // InappHandler is a singleton that would outlive this test's application.
        Field instance = InappHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseTestAccess.destroy();
    }

    @Test
    public void withoutStoreNoTabsThenTheCatalogueOpensOnItsTabs() throws Exception {
        try (ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup()) {
            assertEquals(0, tabs(shop).getTabCount());
            assertNull(InappHandler.getInstance().getInappList());
            assertFalse(InappHandler.getInstance().isStoreReady());
        }

        feedCatalogue();
        Intent pack = new Intent(ApplicationProvider.getApplicationContext(), ShopActivity.class)
                .putExtra("id", "com.cytevo.assets_pack.dungeon01");
        try (ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class, pack).setup()) {
            TabLayout tabs = tabs(shop);
            assertEquals(3, tabs.getTabCount());
            assertEquals("Assets", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
            View first = row(shop, 0);
            assertEquals("dungeon01", ((TextView) first.findViewById(R.id.framework_store_item_name)).getText().toString());
            assertEquals("20 runes", ((Button) first.findViewById(R.id.framework_store_item_tokens)).getText().toString());
            tabs.getTabAt(0).select();
            assertEquals("support", ((TextView) row(shop, 0).findViewById(R.id.framework_store_item_name)).getText().toString());
            assertFalse(InappHandler.getInstance().isStoreReady());
        }
    }

    @Test
    public void packBoughtWithTokensIsRefusedWithTooFewThenOwned() throws Exception {
        ParseUser user = signUp();
        feedCatalogue();
        Intent pack = new Intent(ApplicationProvider.getApplicationContext(), ShopActivity.class)
                .putExtra("id", "com.cytevo.assets_pack.dungeon01");
        try (ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class, pack).setup()) {
            TextView counter = shop.get().findViewById(R.id.framework_store_counter);
            idleUntil(() -> "0".contentEquals(counter.getText()));

            row(shop, 0).findViewById(R.id.framework_store_item_tokens).performClick();
            assertEquals("You need 20 runes to get dungeon01.", message(newDialog(null)));

            ParseObject wallet = ParseQuery.getQuery("Wallet").whereEqualTo("Owner", user.getObjectId()).getFirst();
            wallet.increment("Tokens", 25);
            wallet.save();
            Dialog refused = ShadowDialog.getLatestDialog();
            row(shop, 0).findViewById(R.id.framework_store_item_tokens).performClick();
            AlertDialog confirm = newDialog(refused);
            assertEquals("Spend 20 runes to unlock dungeon01?", message(confirm));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            idleUntil(() -> "5".contentEquals(counter.getText()));
            View owned = row(shop, 0);
            assertEquals("Owned", ((Button) owned.findViewById(R.id.framework_store_item_price)).getText().toString());
            assertEquals(View.GONE, owned.findViewById(R.id.framework_store_item_tokens).getVisibility());
        }
    }

    @Test
    public void rewardedVideoFailsWithTheNoVideoMessage() throws Exception {
        signUp();
        feedCatalogue();
        try (ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup()) {
            TextView counter = shop.get().findViewById(R.id.framework_store_counter);
            idleUntil(() -> "0".contentEquals(counter.getText()));
            tabs(shop).getTabAt(2).select();
            row(shop, 1).findViewById(R.id.framework_store_item_price).performClick();
            assertEquals(shop.get().getString(R.string.framework_user_no_video), message(newDialog(null)));
        }
    }

    @Test
    public void onlyABoughtNoAdsPurchaseSetsNoAds() throws Exception {
        feedCatalogue();
        try (ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup()) {
            ShopActivity activity = shop.get();
            assertTrue(InappHandler.getInstance().getPurchaseInappList(activity, new StoreConfig()).isEmpty());

            // no store: the purchase fails and nothing is paid
            row(shop, 1).findViewById(R.id.framework_store_item_price).performClick();
            assertEquals(activity.getString(R.string.something_wrong), message(newDialog(null)));
            InappHandler.getInstance().onPurchasesUpdated(OK, Collections.singletonList(noAds(4)));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(noAdsSet(activity));

            InappHandler.getInstance().onPurchasesUpdated(OK, Collections.singletonList(noAds(0)));
            idleUntil(() -> noAdsSet(activity));
        }
    }

    /** A noads purchase as the store would report it, in the given purchaseState (4 = pending). */
    private static Purchase noAds(int state) throws Exception {
        return new Purchase("{\"productId\":\"com.cytevo.tiledmapmaker.noads\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t-" + UUID.randomUUID() + "\"}", "");
    }

    private static boolean noAdsSet(ShopActivity activity) {
        return activity.getSharedPreferences("Inapp", 0).getBoolean("noAds", false);
    }

    /** The store's details of every product of StoreConfig, titled with the last part of the SKU. */
    private static void feedCatalogue() throws Exception {
        StoreConfig cfg = new StoreConfig();
        ArrayList<SkuDetails> details = new ArrayList<>();
        for (String sku : cfg.getStorePacksInapp(cfg.getStandardInapp(null))) {
            String title = sku.substring(sku.lastIndexOf('.') + 1);
            details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"" + title
                    + "(Tiled Map Maker)\",\"description\":\"A product\",\"price\":\"2,99 €\"}"));
        }
        InappHandler.getInstance().onSkuDetailsResponse(OK, details);
    }

    private static ParseUser signUp() throws Exception {
        String name = "shop" + UUID.randomUUID().toString().substring(0, 8);
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setEmail(name + "@example.com");
        user.setPassword("secret-" + name);
        user.signUp();
        return user;
    }

    private static TabLayout tabs(ActivityController<ShopActivity> shop) {
        return shop.get().findViewById(R.id.framework_store_selector);
    }

    private static View row(ActivityController<ShopActivity> shop, int position) {
        RecyclerView list = shop.get().findViewById(R.id.my_recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for a dialog other than the one given. */
    private static AlertDialog newDialog(Dialog old) throws InterruptedException {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != old);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
