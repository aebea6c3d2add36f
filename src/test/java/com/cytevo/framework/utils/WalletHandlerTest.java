/*
 * Checks WalletHandler against a running Parse server. With nobody logged in, the token and pack
 * checks answer not logged and getWallet answers failed. For a new user, the wallet starts at zero
 * tokens, records bought packs while a consumable leaves them unchanged, and spends tokens on
 * store items. Answer implements all three wallet listeners and also captures TiledMapMakerApp's
 * cached wallet at the moment it fires, so the test can compare that object itself. tearDown logs
 * out, resets Parse and calls destroyWallet.
 */
package com.cytevo.framework.utils;

import static com.cytevo.framework.utils.ParseUtilsTest.idleUntil;
import static com.cytevo.tiledmapmaker.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingTestAccess;
import com.cytevo.framework.items.StoreItem;
import com.cytevo.framework.listeners.OnWalletListener;
import com.cytevo.framework.listeners.OnWalletPackageListener;
import com.cytevo.framework.listeners.OnWalletTokenListener;
import com.cytevo.tiledmapmaker.TiledMapMakerApp;
import com.parse.ParseObject;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

/** WalletHandler against the running parse-server. */
@RunWith(RobolectricTestRunner.class)
public class WalletHandlerTest {

    private static final String PACK = "com.cytevo.assets_pack.dungeon01";

    private final Context app = ApplicationProvider.getApplicationContext();

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseTestAccess.destroy();
        TiledMapMakerApp.destroyWallet();
    }

    /** Records the one answer of a WalletHandler call, and the cached wallet at that moment. */
    static class Answer implements OnWalletTokenListener, OnWalletPackageListener, OnWalletListener {
        final CountDownLatch latch = new CountDownLatch(1);
        String kind;
        /**
         * Starting at -1 tells an unset count apart from the real zero balance checked for a new
         * wallet.
         */
        int tokens = -1;
        ArrayList<String> packs;
        ParseObject cached;

        Answer await() throws InterruptedException {
            idleUntil(latch);
            return this;
        }

        private void answer(String kind) {
            this.kind = kind;
            // Snapshots the app-wide wallet when the answer arrives, which is what the identity
            // checks below compare.
            cached = TiledMapMakerApp.getWallet();
            latch.countDown();
        }

        @Override public void onTokenReceived(int amount) { tokens = amount; answer("tokens"); }
        @Override public void onPackageCheck(ArrayList<String> owned) { packs = owned; answer("packs"); }
        @Override public void onWalletLoaded(ParseObject wallet) { answer("wallet"); }
        @Override public void onUserNotLogged() { answer("not logged"); }
        @Override public void onFailed() { answer("failed"); }
        @Override public void onOffline() { answer("offline"); }
    }

    private Answer tokens() throws InterruptedException {
        Answer a = new Answer();
        WalletHandler.getInstance().getTokens(app, a);
        return a.await();
    }

    private Answer packs() throws InterruptedException {
        Answer a = new Answer();
        WalletHandler.getInstance().checkPackage(app, a);
        return a.await();
    }

    @Test
    public void nobodyLoggedInIsNotLogged() throws Exception {
        assertEquals("not logged", tokens().kind);
        assertEquals("not logged", packs().kind);
        Answer wallet = new Answer();
        // getWallet takes no context, and without a user it answers onFailed rather than
        // onUserNotLogged.
        WalletHandler.getInstance().getWallet(wallet);
        assertEquals("failed", wallet.await().kind);
    }

    @Test
    public void tokensAndPacksOfASignedUpUser() throws Exception {
        ParseUser user = signUp("w");

        Answer fresh = tokens();
        // The first token request for a new user gives 0 and leaves a wallet cached whose Owner is
        // the user's objectId.
        assertEquals(0, fresh.tokens);
        ParseObject wallet = fresh.cached;
        assertEquals(user.getObjectId(), wallet.getString("Owner"));

        // tokens as the server credits them, a pack and a consumable bought through the store
        wallet.increment("Tokens", 25);
        // The cached wallet is changed and saved synchronously, so the balance of 25 is on the
        // server before the purchases below.
        wallet.save();
        Answer bought = new Answer();
        // addPurchase answers with the owned pack list. The pack SKU joins it, while the support
        // SKU leaves it unchanged.
        WalletHandler.getInstance().addPurchase(app, BillingTestAccess.purchase(PACK), bought);
        assertEquals(Arrays.asList(PACK), bought.await().packs);
        Answer consumable = new Answer();
        WalletHandler.getInstance().addPurchase(app, BillingTestAccess.purchase("com.cytevo.tiledmapmaker.support"), consumable);
        assertEquals(Arrays.asList(PACK), consumable.await().packs);

        Answer loaded = new Answer();
        WalletHandler.getInstance().getWallet(loaded);
        assertEquals("wallet", loaded.await().kind);
        // assertSame checks identity: getWallet hands back the very object cached earlier.
        assertSame(wallet, loaded.cached);
        assertEquals(25, tokens().tokens);
        assertEquals(Arrays.asList(PACK), packs().packs);

        // spending tokens: more than the balance is refused, the price is paid once
        Answer tooDear = new Answer();
        // A price of 26 against a balance of 25 is refused through onFailed.
        WalletHandler.getInstance().purchaseStoreItem(app, item("com.cytevo.assets_pack.underground01", 26), tooDear);
        assertEquals("failed", tooDear.await().kind);
        Answer spent = new Answer();
        WalletHandler.getInstance().purchaseStoreItem(app, item("com.cytevo.assets_pack.underground01", 20), spent);
        // The order of owned packs is not fixed, so both lists are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList(PACK, "com.cytevo.assets_pack.underground01")), new HashSet<>(spent.await().packs));
        // 25 minus 20 leaves 5, so the refused attempt took nothing and the price was paid once.
        assertEquals(5, tokens().tokens);
    }

    private static StoreItem item(String sku, int tokens) {
        // Builds a store item with the given SKU and token price; the other fields play no part in
        // these checks.
        return new StoreItem("Pack", "", sku, "", 0, tokens, false);
    }
}
