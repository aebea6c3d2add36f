/*
 * Drives ShopActivity under Robolectric against the server reached through TestSupport's master
 * and signUp. The class setup swaps the server's tokenPrice and puts it back after all tests, and
 * each test resets the InappHandler singleton before it runs. openShop waits for the app config,
 * readies billing from a throwaway activity and then launches the shop. The helpers tabs, list,
 * row, newDialog and message read the store fragment's views and dialogs, idling the main looper
 * where needed. tearDown releases billing, logs out and destroys the Parse state so the next test
 * starts with no user.
 */
package com.cytevo.tiledmapmaker.activities;

import static com.cytevo.tiledmapmaker.TestSupport.await;
import static com.cytevo.tiledmapmaker.TestSupport.master;
import static com.cytevo.tiledmapmaker.TestSupport.signUp;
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
import com.cytevo.framework.fragments.MultiStoreFragment;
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

import java.lang.reflect.Field;

/**
 * The shop and its purchase checks, with the store started as MainActivity starts it:
 * the store stand-in lists its catalogue and takes no payment. The server's tokenPrice is 0.13 here.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    /**
     * Holds the server's tokenPrice from before the class changed it, as JSON text, so that
     * restoreTokenPrice can splice it back unquoted.
     */
    private static String tokenPrice;

    @BeforeClass
    public static void serverTokenPrice() throws Exception {
        // This read must come before the PUT below; in the other order the test would save 0.13
        // and later "restore" it, leaving the server changed.
        tokenPrice = new JSONObject(master("GET", "config", null)).getJSONObject("params").get("tokenPrice").toString();
        master("PUT", "config", "{\"params\":{\"tokenPrice\":0.13}}");
    }

    @AfterClass
    public static void restoreTokenPrice() throws Exception {
        // The value is concatenated as raw JSON, so a numeric tokenPrice goes back as a number,
        // the same value serverTokenPrice read.
        master("PUT", "config", "{\"params\":{\"tokenPrice\":" + tokenPrice + "}}");
    }

    @Before
    public void freshBilling() throws Exception {
        // InappHandler is a singleton that would outlive this test's application.
        Field instance = InappHandler.class.getDeclaredField("instance");
        // The field is private, so access is opened before set; the null target works because the
        // field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never signed up, so the next test's openShop
        // and signUp start from fresh billing and Parse state.
        BillingTestAccess.release();
        ParseUser.logOut();
        ParseTestAccess.destroy();
    }

    @Test
    public void theCatalogueOpensOnItsTabsWithPacksPricedFromTheServer() throws Exception {
        // Opening with a product id lands on the Assets tab, which is index 1: tab 0 lists 2 rows
        // and tab 2 has the free rune row.
        try (ActivityController<ShopActivity> shop = openShop("com.cytevo.assets_pack.dungeon01")) {
            TabLayout tabs = tabs(shop);
            assertEquals(3, tabs.getTabCount());
            assertEquals("Assets", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
            assertEquals(10, list(shop).getAdapter().getItemCount());
            View first = row(shop, 0);
            assertEquals("Dungeon", ((TextView) first.findViewById(R.id.framework_store_item_name)).getText().toString());
            // The 23-rune price depends on the tokenPrice set in serverTokenPrice; with another
            // server value this text would differ.
            assertEquals("23 runes", ((Button) first.findViewById(R.id.framework_store_item_tokens)).getText().toString());
            tabs.getTabAt(0).select();
            assertEquals(2, list(shop).getAdapter().getItemCount());
            assertEquals("No ads", ((TextView) row(shop, 1).findViewById(R.id.framework_store_item_name)).getText().toString());
            tabs.getTabAt(2).select();
            // Row 1 of tab 2 is the free rune entry, the same row that
            // rewardedVideoFailsWithTheNoVideoMessage clicks.
            assertEquals(shop.get().getString(R.string.framework_free_rune),
                    ((TextView) row(shop, 1).findViewById(R.id.framework_store_item_name)).getText().toString());
        }
    }

    @Test
    public void aRecreatedViewGetsItsTabsAndPageAgain() throws Exception {
        try (ActivityController<ShopActivity> shop = openShop("com.cytevo.assets_pack.dungeon01")) {
            MultiStoreFragment store = (MultiStoreFragment) shop.get().getSupportFragmentManager().findFragmentById(R.id.store_fragment);
            // Detach and attach with commitNow tear down and rebuild the fragment's view at once,
            // so the asserts below check that the rebuilt view restores the tabs, the selection
            // and the list.
            shop.get().getSupportFragmentManager().beginTransaction().detach(store).commitNow();
            shop.get().getSupportFragmentManager().beginTransaction().attach(store).commitNow();
            assertEquals(3, tabs(shop).getTabCount());
            assertEquals("Assets", tabs(shop).getTabAt(tabs(shop).getSelectedTabPosition()).getText().toString());
            assertEquals(10, list(shop).getAdapter().getItemCount());
        }
    }

    @Test
    public void packBoughtWithTokensIsRefusedWithTooFewThenOwned() throws Exception {
        // A new user has no runes, so the counter must settle on 0 before any click.
        ParseUser user = signUp("shop");
        try (ActivityController<ShopActivity> shop = openShop("com.cytevo.assets_pack.dungeon01")) {
            TextView counter = shop.get().findViewById(R.id.framework_store_counter);
            // The counter fills in asynchronously, so await polls it rather than reading it once.
            assertTrue(await(() -> "0".contentEquals(counter.getText())));

            row(shop, 0).findViewById(R.id.framework_store_item_tokens).performClick();
            assertEquals("You need 23 runes to get Dungeon.", message(newDialog(null)));

            // Tops up the Wallet row on the server directly: 0 + 25 = 25 runes, enough for the
            // 23-rune pack, leaving 2.
            ParseObject wallet = ParseQuery.getQuery("Wallet").whereEqualTo("Owner", user.getObjectId()).getFirst();
            wallet.increment("Tokens", 25);
            wallet.save();
            // The refusal dialog is kept so that newDialog waits for the confirmation instead of
            // returning the refusal again.
            Dialog refused = ShadowDialog.getLatestDialog();
            row(shop, 0).findViewById(R.id.framework_store_item_tokens).performClick();
            AlertDialog confirm = newDialog(refused);
            assertEquals("Spend 23 runes to unlock Dungeon?", message(confirm));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // 25 − 23 = 2, so a counter of 2 shows the pack was charged exactly once.
            assertTrue(await(() -> "2".contentEquals(counter.getText())));
            View owned = row(shop, 0);
            assertEquals("Owned", ((Button) owned.findViewById(R.id.framework_store_item_price)).getText().toString());
            // An owned pack shows Owned on its price button and hides its tokens button.
            assertEquals(View.GONE, owned.findViewById(R.id.framework_store_item_tokens).getVisibility());
        }
    }

    @Test
    public void rewardedVideoFailsWithTheNoVideoMessage() throws Exception {
        signUp("shop");
        // There is no product id, so the shop opens on its default tab and tab 2 is selected
        // explicitly.
        try (ActivityController<ShopActivity> shop = openShop(null)) {
            TextView counter = shop.get().findViewById(R.id.framework_store_counter);
            assertTrue(await(() -> "0".contentEquals(counter.getText())));
            tabs(shop).getTabAt(2).select();
            row(shop, 1).findViewById(R.id.framework_store_item_price).performClick();
            // Clicking the free rune row's price button ends in the no-video message, not a
            // reward.
            assertEquals(shop.get().getString(R.string.framework_user_no_video), message(newDialog(null)));
        }
    }

    @Test
    public void noAdsBoughtWithMoneyFailsAndOnlyAPurchaseTheStoreHoldsIsOwned() throws Exception {
        try (ActivityController<ShopActivity> shop = openShop(null)) {
            ShopActivity activity = shop.get();
            // Row 1 of the opening tab is No ads, as the catalogue test shows.
            row(shop, 1).findViewById(R.id.framework_store_item_price).performClick();
            assertEquals(activity.getString(R.string.something_wrong), message(newDialog(null)));
            // The failed payment must leave no purchase in the store and no noAds flag in the
            // Inapp preferences.
            assertTrue(InappHandler.getInstance().getPurchaseInappList(activity, new StoreConfig()).isEmpty());
            assertFalse(activity.getSharedPreferences("Inapp", 0).getBoolean("noAds", false));
        }

        // The second shop is built without openShop: the InappHandler readied in the first block
        // is still in place, because freshBilling runs only before the test. The held purchase
        // must now show the row as Owned.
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
        // config is private, so it is read by reflection to tell when the app's startup request
        // has answered.
        Field config = FrameWorkApp.class.getDeclaredField("config");
        config.setAccessible(true);
        assertTrue(await(() -> {
            try {
                return config.get(FrameWorkApp.frameWorkApp) != null;
            } catch (IllegalAccessException e) {
                // The wrapper keeps the lambda free of checked exceptions and turns a refused
                // access into a test failure.
                throw new AssertionError(e);
            }
        }));
        try (ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup()) {
            // A plain Activity acts as MainActivity's context for prepareBilling, and it is closed
            // only after the store reports ready.
            InappHandler.getInstance().prepareBilling(main.get(), new StoreConfig());
            assertTrue(await(InappHandler.getInstance()::isStoreReady));
        }
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ShopActivity.class);
        // Without an id no extra is put, matching callers that open the shop with no product to
        // show.
        return Robolectric.buildActivity(ShopActivity.class, id == null ? intent : intent.putExtra("id", id)).setup();
    }

    private static TabLayout tabs(ActivityController<ShopActivity> shop) {
        return shop.get().findViewById(R.id.framework_store_selector);
    }

    private static RecyclerView list(ActivityController<ShopActivity> shop) {
        // Idling first lets pending tab switches and adapter updates land, so every count or row
        // read sees the current page.
        shadowOf(Looper.getMainLooper()).idle();
        return shop.get().findViewById(R.id.my_recycler_view);
    }

    private static View row(ActivityController<ShopActivity> shop, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which here
        // would throw; the tests use only rows 0 and 1.
        return list(shop).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for a dialog other than the one given. */
    private static AlertDialog newDialog(Dialog old) throws InterruptedException {
        // The identity check against old skips a dialog left over from an earlier step; a null old
        // accepts any dialog.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != old));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the AlertDialog's message view, and a dialog without a message
        // would make this throw.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
