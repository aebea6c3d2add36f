/*
 * Hosts the store fragment declared in the layout and configures it with store and ad settings. An
 * optional product id from saved state or the launch Intent opens the store directly at that
 * product. Purchase callbacks arrive from the fragment and are moved to the UI thread. There, a
 * completed no-ads purchase sets a flag in preferences, and a dialog reports success or failure.
 * Back always ends with RESULT_OK, while the up button finishes without setting a result, leaving
 * the default RESULT_CANCELED.
 */
package com.cytevo.tiledmapmaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cytevo.framework.config.AdsConfig;
import com.cytevo.framework.fragments.MultiStoreFragment;
import com.cytevo.framework.listeners.OnPurchaseListener;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.config.StoreConfig;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ShopActivity extends AppCompatActivity
{
    /**
     * Product id to open on launch. When it is null, no product page is requested.
     */
    private String purchaseId;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Saved state is preferred over the Intent when both could supply the id.
        if (savedInstanceState != null) {
            this.purchaseId = savedInstanceState.getString("id");
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            this.purchaseId = getIntent().getStringExtra("id");
        }

        MultiStoreFragment storeFragment = (MultiStoreFragment) getSupportFragmentManager()
                .findFragmentById(R.id.store_fragment);

        if (this.purchaseId != null) {
            // Product ids starting with "com.cytevo.assets_pack" open store page 2; every other
            // id opens page 0.
            storeFragment.show(this.purchaseId.startsWith("com.cytevo.assets_pack") ? 2 : 0,
                    this.purchaseId);
        }

        StoreConfig cfg = new StoreConfig();

        if (storeFragment != null) {
            AdsConfig adsCfg = new AdsConfig("YOUR_AD_UNIT_ID_1",
                    "YOUR_AD_UNIT_ID_2");
            // Each call enables one ad network for the fragment, and the last one also takes its
            // placement ids.
            adsCfg.setAppLovin();
            adsCfg.setAdColony();
            adsCfg.setUnityads();
            adsCfg.setTapJoy();
            adsCfg.setVungle(new String[] { "YOUR_VUNGLE_PLACEMENT_ID_1", "YOUR_VUNGLE_PLACEMENT_ID_2" });

            storeFragment.setCfg(cfg, adsCfg);
            // The fragment's back action goes through onBackPressed, so it reports RESULT_OK like
            // the system back button.
            storeFragment.setOnBackListener(this::onBackPressed);
            storeFragment.setInappListener(new OnPurchaseListener() {
                @Override
                public void onPurchaseCompleted(Purchase purchase)
                {
                    // The billing callback may run off the main thread, so preferences and dialogs
                    // are handled on the UI thread.
                    runOnUiThread(() -> {
                        if (purchase.getSku().equals("com.cytevo.tiledmapmaker.noads")) {
                            // Only the no-ads product is remembered locally, under "noAds" in the
                            // "Inapp" preferences. Other products just show the thank-you dialog.
                            getSharedPreferences("Inapp", MODE_PRIVATE).edit().putBoolean("noAds",
                                    true).apply();
                        }

                        // No dialog is built once the activity is finishing, since a dialog needs
                        // a live window.
                        if (!isFinishing()) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                                    ShopActivity.this);
                            builder.setTitle(R.string.purchase_completed);
                            builder.setMessage(R.string.thanks_donate);
                            builder.setPositiveButton(R.string.ok, (dialog, which) -> { });
                            builder.show();
                        }
                    });
                }

                @Override
                public void onPurchaseFailed(BillingResult billingResult)
                {
                    runOnUiThread(() -> {
                        if (!isFinishing()) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                                    ShopActivity.this);
                            builder.setTitle(R.string.purchase_failed);
                            builder.setMessage(R.string.something_wrong);
                            builder.setPositiveButton(R.string.ok, (dialog, which) -> { });
                            builder.show();
                        }
                    });
                }

                @Override
                public void onConsumeCompleted(Purchase purchase) { }

                @Override
                public void onUserCanceled() { }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // The superclass still sees the item after finish, and no result is set on this path.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
