package com.cytevo.tiledmapmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.android.billingclient.api.BillingTestAccess;
import com.cytevo.framework.FrameWorkApp;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.config.StoreConfig;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The shop (J32) and its purchase checks (J34), with the store started as MainActivity starts it:
 * the store stand-in lists its catalogue and takes no payment. The server's tokenPrice is 0.13 here.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    private static String tokenPrice;

    @BeforeClass
    public static void serverTokenPrice() throws Exception {
        tokenPrice = new JSONObject(serverConfig("GET", null)).getJSONObject("params").get("tokenPrice").toString();
        serverConfig("PUT", "0.13");
    }

    @AfterClass
    public static void restoreTokenPrice() throws Exception {
        serverConfig("PUT", tokenPrice);
    }

    @Before
    public void freshBilling() throws Exception {
        // InappHandler is a singleton that would outlive this test's application.
        Field instance = InappHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        BillingTestAccess.release();
        ParseUser.logOut();
        ParseTestAccess.destroy();
    }

    @Test
    public void theCatalogueOpensOnItsTabsWithPacksPricedFromTheServer() throws Exception {
        try (ActivityController<ShopActivity> shop = openShop("com.cytevo.assets_pack.dungeon01")) {
            TabLayout tabs = tabs(shop);
            assertEquals(3, tabs.getTabCount());
            assertEquals("Assets", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
            assertEquals(10, list(shop).getAdapter().getItemCount());
            View first = row(shop, 0);
            assertEquals("Dungeon", ((TextView) first.findViewById(R.id.framework_store_item_name)).getText().toString());
            assertEquals("23 runes", ((Button) first.findViewById(R.id.framework_store_item_tokens)).getText().toString());
            tabs.getTabAt(0).select();
            assertEquals(2, list(shop).getAdapter().getItemCount());
            assertEquals("No ads", ((TextView) row(shop, 1).findViewById(R.id.framework_store_item_name)).getText().toString());
            tabs.getTabAt(2).select();
            assertEquals(shop.get().getString(R.string.framework_free_rune),
                    ((TextView) row(shop, 1).findViewById(R.id.framework_store_item_name)).getText().toString());
        }
    }

    @Test
    public void packBoughtWithTokensIsRefusedWithTooFewThenOwned() throws Exception {
        ParseUser user = signUp();
        try (ActivityController<ShopActivity> shop = openShop("com.cytevo.assets_pack.dungeon01")) {
            TextView counter = shop.get().findViewById(R.id.framework_store_counter);
            idleUntil(() -> "0".contentEquals(counter.getText()));

            row(shop, 0).findViewById(R.id.framework_store_item_tokens).performClick();
            assertEquals("You need 23 runes to get Dungeon.", message(newDialog(null)));

            ParseObject wallet = ParseQuery.getQuery("Wallet").whereEqualTo("Owner", user.getObjectId()).getFirst();
            wallet.increment("Tokens", 25);
            wallet.save();
            Dialog refused = ShadowDialog.getLatestDialog();
            row(shop, 0).findViewById(R.id.framework_store_item_tokens).performClick();
            AlertDialog confirm = newDialog(refused);
            assertEquals("Spend 23 runes to unlock Dungeon?", message(confirm));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            idleUntil(() -> "2".contentEquals(counter.getText()));
            View owned = row(shop, 0);
            assertEquals("Owned", ((Button) owned.findViewById(R.id.framework_store_item_price)).getText().toString());
            assertEquals(View.GONE, owned.findViewById(R.id.framework_store_item_tokens).getVisibility());
        }
    }

    @Test
    public void rewardedVideoFailsWithTheNoVideoMessage() throws Exception {
        signUp();
        try (ActivityController<ShopActivity> shop = openShop(null)) {
            TextView counter = shop.get().findViewById(R.id.framework_store_counter);
            idleUntil(() -> "0".contentEquals(counter.getText()));
            tabs(shop).getTabAt(2).select();
            row(shop, 1).findViewById(R.id.framework_store_item_price).performClick();
            assertEquals(shop.get().getString(R.string.framework_user_no_video), message(newDialog(null)));
        }
    }

    @Test
    public void noAdsBoughtWithMoneyFailsAndOnlyAPurchaseTheStoreHoldsIsOwned() throws Exception {
        try (ActivityController<ShopActivity> shop = openShop(null)) {
            ShopActivity activity = shop.get();
            row(shop, 1).findViewById(R.id.framework_store_item_price).performClick();
            assertEquals(activity.getString(R.string.something_wrong), message(newDialog(null)));
            assertTrue(InappHandler.getInstance().getPurchaseInappList(activity, new StoreConfig()).isEmpty());
            assertFalse(activity.getSharedPreferences("Inapp", 0).getBoolean("noAds", false));
        }

        BillingTestAccess.hold("com.cytevo.tiledmapmaker.noads");
        try (ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup()) {
            assertEquals("Owned", ((Button) row(shop, 1).findViewById(R.id.framework_store_item_price)).getText().toString());
        }
    }

    /**
     * Once the config the app asked for at its start has come, starts the store as MainActivity
     * does, then opens the shop as its callers do (with the product id to show, if any).
     */
    private static ActivityController<ShopActivity> openShop(String id) throws Exception {
        Field config = FrameWorkApp.class.getDeclaredField("config");
        config.setAccessible(true);
        idleUntil(() -> {
            try {
                return config.get(FrameWorkApp.frameWorkApp) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        try (ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup()) {
            InappHandler.getInstance().prepareBilling(main.get(), new StoreConfig());
            idleUntil(InappHandler.getInstance()::isStoreReady);
        }
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ShopActivity.class);
        return Robolectric.buildActivity(ShopActivity.class, id == null ? intent : intent.putExtra("id", id)).setup();
    }

    /** Reads or sets (with the master key of server/parse-server.sh) the server's config. */
    private static String serverConfig(String method, String tokenPrice) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/config").openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Parse-Application-Id", "tmm-local-app");
        http.setRequestProperty("X-Parse-Master-Key", "tmm-local-master");
        if (tokenPrice != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(("{\"params\":{\"tokenPrice\":" + tokenPrice + "}}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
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

    private static RecyclerView list(ActivityController<ShopActivity> shop) {
        shadowOf(Looper.getMainLooper()).idle();
        return shop.get().findViewById(R.id.my_recycler_view);
    }

    private static View row(ActivityController<ShopActivity> shop, int position) {
        return list(shop).findViewHolderForAdapterPosition(position).itemView;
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
