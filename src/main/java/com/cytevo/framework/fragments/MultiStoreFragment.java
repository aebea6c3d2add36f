/*
 * Shows a tabbed store screen whose pages list in-app products, subscriptions, asset packs and
 * free token offers, and sends taps on them to billing, wallet tokens, rewarded ads or an external
 * web page. The host supplies configuration through setCfg and may ask for a tab through show.
 * preparePage then builds the four item lists from the billing SKU lists and purchases, adds a tab
 * for each non-empty list and selects one, and setPage swaps the adapter's list when a tab is
 * chosen. As purchase listener the fragment records completed purchases in the wallet and forwards
 * each billing callback to the host's listener when one is set. Wallet answers update the token
 * counter and mark owned packs, after which the current page is shown again.
 */
package com.cytevo.framework.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cytevo.framework.FrameWorkApp;
import com.cytevo.framework.R;
import com.cytevo.framework.adapters.StoreAdapter;
import com.cytevo.framework.config.AdsConfig;
import com.cytevo.framework.config.InappConfig;
import com.cytevo.framework.items.StoreItem;
import com.cytevo.framework.listeners.OnBackListener;
import com.cytevo.framework.listeners.OnPurchaseListener;
import com.cytevo.framework.listeners.OnRewardedVideoCallback;
import com.cytevo.framework.listeners.OnWalletPackageListener;
import com.cytevo.framework.listeners.OnWalletTokenListener;
import com.cytevo.framework.utils.AdsHandler;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.framework.utils.WalletHandler;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnPurchaseListener so it can pass itself to InappHandler.startPurchase; each callback
 * does its own wallet work, if any, and then forwards to the listener set by setInappListener.
 */
public class MultiStoreFragment extends Fragment implements OnPurchaseListener {

    private RecyclerView mRecyclerView;
    private StoreAdapter mAdapter;
    private TabLayout tabLayout;
    private TextView storeCounter;
    private ImageView storeImage;
    /**
     * Billing configuration that preparePage needs for purchase lookups, title trimming and item
     * pictures, so no page is built until it is set.
     */
    private InappConfig cfg;
    /**
     * Rewarded-ad settings; when null, preparePage adds no free tab and no free items.
     */
    private AdsConfig adsConfig;
    private OnBackListener backListener;

    /**
     * Page last shown by setPage, one of the TAB_ constants; updatePackages shows it again after
     * pack flags change.
     */
    private int currentPage = 0;
    /**
     * Tab asked for through show, or -1 when there is none; preparePage selects it in place of the
     * store tab.
     */
    private int showTab = -1;
    private String showId = null;
    /**
     * Outcome of the latest token fetch as one of the STATUS_ codes, written by each updateUser
     * callback.
     */
    private int userStatus;

    /**
     * Host listener that receives each billing callback after this fragment has handled it; it may
     * stay null.
     */
    private OnPurchaseListener listener;

    /**
     * Lists behind the tabs. preparePage replaces all four with new lists each time it runs, and
     * updatePackages changes purchased flags in the in-app and asset lists in place.
     */
    private ArrayList<StoreItem> inAppItems = new ArrayList<>();
    private ArrayList<StoreItem> assetsItems = new ArrayList<>();
    private ArrayList<StoreItem> freeItems = new ArrayList<>();
    private ArrayList<StoreItem> subItems = new ArrayList<>();

    /**
     * Private codes passed to errorMessage to choose the dialog text; STATUS_OK has no message of
     * its own.
     */
    private static final int STATUS_OK = 0;
    private static final int STATUS_OFFLINE = 1;
    private static final int STATUS_NOT_LOGGED = 2;
    private static final int STATUS_UNKNOWN = 3;
    private static final int STATUS_NO_VIDEO = 4;

    /**
     * Public page ids, used both as TabLayout tab ids and as keys for setPage, show and tabMap.
     */
    public static final int TAB_STORE = 0;
    public static final int TAB_SUBS = 1;
    public static final int TAB_ASSETS = 2;
    public static final int TAB_FREE = 3;

    /**
     * Maps a page id to the tab made for it, so show and preparePage can select a tab by id; only
     * pages that got a tab have an entry.
     */
    private HashMap<Integer, TabLayout.Tab> tabMap = new HashMap<>();

    /**
     * Builds the list, tab strip, counter and back button, builds the page if config has already
     * arrived, and starts a token fetch for the counter.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.framework_fragment_multi_store, container, false);

        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        // A new list view needs its own adapter, made again by setPage.
        mAdapter = null;

        // The list is optional in the layout; its setup is skipped without it.
        if (mRecyclerView != null) {
            // use a linear layout manager
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);
            DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.framework_divider_space));
            mRecyclerView.addItemDecoration(divider);
        }

        tabLayout = view.findViewById(R.id.framework_store_selector);
        // Each tab carries its page id via setId, so selecting a tab shows the matching list;
        // unselect and reselect need no action.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setPage(tab.getId());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });



        storeCounter = view.findViewById(R.id.framework_store_counter);
        storeImage = view.findViewById(R.id.framework_store_image);

        // Back taps go to the host's listener, if one was set.
        view.findViewById(R.id.framework_store_back).setOnClickListener(v -> {
            if(backListener != null) {
                backListener.onBackPressed();
            }
        });

        // Config and view can arrive in either order: this handles setCfg before the view exists,
        // and setCfg handles the reverse. A recreated view has no adapter yet, so it is built again.
        if(mAdapter == null) {
            if(cfg != null) {
                preparePage();
            }
        }
        // Fetch the balance so the counter shows it, or is hidden when the user is not logged in,
        // is offline or the fetch fails.
        updateUser(null);

        return view;
    }

    /**
     * Asks the wallet for the token balance. The optional listener gets each result first, then
     * userStatus and the counter are updated. Callers pass a listener to act on the balance; the
     * token button, for example, compares it with an item's token price.
     */
    private void updateUser(OnWalletTokenListener listener) {

        WalletHandler.getInstance().getTokens(getContext(), new OnWalletTokenListener() {
            @Override
            public void onTokenReceived(int amount) {
                if(listener != null) {
                    listener.onTokenReceived(amount);
                }
                userStatus = STATUS_OK;
                // The counter and its icon become visible only after a successful fetch; every
                // other outcome hides both.
                storeCounter.setText(amount+"");

                storeCounter.setVisibility(View.VISIBLE);
                storeImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onUserNotLogged() {
                if(listener != null) {
                    listener.onUserNotLogged();
                }
                userStatus = STATUS_NOT_LOGGED;
                storeCounter.setVisibility(View.GONE);
                storeImage.setVisibility(View.GONE);
            }

            @Override
            public void onFailed() {
                if(listener != null) {
                    listener.onFailed();
                }
                userStatus = STATUS_UNKNOWN;
                storeCounter.setVisibility(View.GONE);
                storeImage.setVisibility(View.GONE);
            }

            @Override
            public void onOffline() {
                if(listener != null) {
                    listener.onOffline();
                }
                userStatus = STATUS_OFFLINE;
                storeCounter.setVisibility(View.GONE);
                storeImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores both configs; if the view already exists the page is built now, otherwise
     * onCreateView builds it.
     */
    public void setCfg(InappConfig cfg, AdsConfig adsConfig) {
        this.cfg = cfg;
        this.adsConfig = adsConfig;
        if(mRecyclerView != null) {
            preparePage();
        }
    }

    /**
     * Without ads config the free tab is left out.
     */
    public void setCfg(InappConfig cfg) {
        this.setCfg(cfg, null);
    }

    /**
     * Stores the request so preparePage can pick it up; with tabs already present the page
     * and its tab switch at once.
     */
    public void show(int tab, String id) {
        showTab = tab;
        showId = id;
        // Before the view exists only the request is stored, for preparePage to use.
        if(tabLayout != null) {
            setPage(tab);
            // Selecting a tab that is not already selected makes the tab listener call setPage
            // again with the same id.
            if(tabMap.containsKey(tab)) {
                tabLayout.selectTab(tabMap.get(tab));
            }
        }
    }

    public void setInappListener(OnPurchaseListener listener) {
        this.listener = listener;
    }

    public void setOnBackListener(OnBackListener listener) {
        backListener = listener;
    }

    @Override
    public void onConsumeCompleted(Purchase purchase) {
        // The wallet checks the consumed purchase before the host hears of it.
        WalletHandler.getInstance().checkTokens(getContext(), purchase);
        if (listener != null) {
            listener.onConsumeCompleted(purchase);
        }
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {


        // Records the purchase with the wallet; its answer arrives later through the callbacks
        // below.
        WalletHandler.getInstance().addPurchase(getContext(), purchase, new OnWalletPackageListener() {
            @Override
            public void onPackageCheck(ArrayList<String> packs) {

                if(getActivity() != null) {
                    // Pack flags are applied on the UI thread because updatePackages may redraw
                    // the list.
                    getActivity().runOnUiThread(() -> {
                        updatePackages(packs);
                    });
                }

                // Refresh the counter so it shows the balance after the purchase.
                updateUser(null);
            }

            @Override
            public void onUserNotLogged() {
                // Wallet failures only show a warning dialog; the host listener below is still
                // called.
                errorMessage(STATUS_NOT_LOGGED);
            }

            @Override
            public void onFailed() {
                errorMessage(STATUS_UNKNOWN);
            }

            @Override
            public void onOffline() {
                errorMessage(STATUS_OFFLINE);
            }
        });

        // The host is told right away, without waiting for the wallet's answer above.
        if (listener != null) {
            listener.onPurchaseCompleted(purchase);
        }
    }

    @Override
    public void onUserCanceled() {
        if (listener != null) {
            listener.onUserCanceled();
        }
    }

    @Override
    public void onPurchaseFailed(BillingResult result) {
        if (listener != null) {
            listener.onPurchaseFailed(result);
        }
    }


    /**
     * Creates and attaches the adapter and wires item taps; the callback string names the tapped
     * button and the data is the tapped StoreItem.
     */
    private void createAdapter() {
        mAdapter = new StoreAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setListener((data, callback, views) -> {

            // Taps without an item are ignored.
            if(data == null) {
                return;
            }

            StoreItem item = (StoreItem) data;

            if(callback.equals("token_button")) {

                // Token purchase: the current balance is fetched first so it can be compared with
                // the item's token price.
                updateUser(new OnWalletTokenListener() {
                    @Override
                    public void onTokenReceived(int amount) {
                        // Example: a pack priced at 20 tokens with a balance of 15 shows the
                        // not-enough message, with **VAR1** replaced by 20 and **VAR2** by the
                        // item name; a balance of 20 or more shows the confirm dialog.
                        if(amount < item.getTokenAmount()) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                            builder.setMessage(getString(R.string.framework_no_any_rune).replace("**VAR1**", item.getTokenAmount()+"").replace("**VAR2**", item.getName()));

                            builder.setPositiveButton(R.string.framework_ok, (dialog, id) -> {

                            });
                            builder.show();

                        } else {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                            builder.setMessage(getString(R.string.framework_rune_pack).replace("**VAR1**", item.getTokenAmount()+"").replace("**VAR2**", item.getName()));
                            builder.setPositiveButton(R.string.framework_yes, (dialog, id) -> {

                                // Tokens are spent only after the user confirms; the wallet's pack
                                // list then marks owned items and the counter is refreshed.
                                WalletHandler.getInstance().purchaseStoreItem(getContext(), item, new OnWalletPackageListener() {
                                    @Override
                                    public void onPackageCheck(ArrayList<String> packs) {

                                        if(getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                updatePackages(packs);
                                            });
                                        }

                                        updateUser(null);
                                    }

                                    @Override
                                    public void onUserNotLogged() {
                                        errorMessage(STATUS_NOT_LOGGED);
                                    }

                                    @Override
                                    public void onFailed() {
                                        errorMessage(STATUS_UNKNOWN);
                                    }

                                    @Override
                                    public void onOffline() {
                                        errorMessage(STATUS_OFFLINE);
                                    }
                                });
                            });
                            builder.setNegativeButton(R.string.framework_no, (dialog, id) -> {});
                            builder.show();
                        }
                    }
                    @Override
                    public void onUserNotLogged() {
                        errorMessage( STATUS_NOT_LOGGED );
                    }

                    @Override
                    public void onFailed() {
                        errorMessage( STATUS_UNKNOWN );
                    }

                    @Override
                    public void onOffline() {
                        errorMessage( STATUS_OFFLINE );
                    }
                });

            } else if(callback.equals("shop_button")) {
                // Type 1 is the rewarded-ad offer, type 2 the external page offer, and any other
                // type is a billing product; in preparePage only the free tab items get setType.
                if (item.getType() == 1) {

                    // The ad is shown only when the balance fetch succeeds, so wallet errors are
                    // reported before any ad plays.
                    updateUser(new OnWalletTokenListener() {
                        @Override
                        public void onTokenReceived(int amount) {
                            AdsHandler.getInstance().showRewarded(getActivity(), adsConfig,
                                    new OnRewardedVideoCallback() {

                                        @Override
                                        public void onRewardedVideoFailed() {
                                            errorMessage(STATUS_NO_VIDEO);
                                        }

                                        @Override
                                        public void onRewardedVideoGotPrize() {
                                            // After a watched ad the counter is refreshed and a
                                            // confirmation is shown.
                                            updateUser(null);
                                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                                            builder.setMessage(R.string.framework_got_rune);
                                            builder.setPositiveButton(R.string.framework_ok, (popupDialog, id) -> {

                                            });
                                            builder.show();
                                        }
                                    });
                        }

                        @Override
                        public void onUserNotLogged() {
                            errorMessage( STATUS_NOT_LOGGED );
                        }

                        @Override
                        public void onFailed() {
                            errorMessage( STATUS_UNKNOWN );
                        }

                        @Override
                        public void onOffline() {
                            errorMessage( STATUS_OFFLINE );
                        }
                    });

                }  else if(item.getType() == 2) {
                    // Opens the web page in whatever app handles a view intent.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.patreon.com/m/example-studio"));
                    startActivity(intent);
                }else {
                    // Owned items do nothing; otherwise billing starts with this fragment as
                    // purchase listener.
                    if(item.isPurchased()) {
                        return;
                    }
                    InappHandler.getInstance().startPurchase(getActivity(), item.getSku(), this);
                }
            }
        });
    }

    /**
     * Shows a warning dialog for a STATUS_ code. It can be called from any thread because the
     * dialog is posted to the UI thread, and it does nothing when the fragment has no activity.
     */
    public void errorMessage(int error) {

        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setTitle(R.string.framework_warning);
            if(error == STATUS_OFFLINE) {
                builder.setMessage(R.string.framework_offline_error_msg);
            } else if(error == STATUS_UNKNOWN) {
                builder.setMessage(R.string.framework_unknown_error);
            } else if(error == STATUS_NOT_LOGGED) {
                builder.setMessage(R.string.framework_user_not_logged);
            } else if(error == STATUS_NO_VIDEO) {
                builder.setMessage(R.string.framework_user_no_video);
            }
            builder.setPositiveButton(R.string.framework_ok, (dialog, id) -> {

            });
            builder.show();
        });

    }

    /**
     * Rebuilds the four lists from the billing SKU lists and purchases, and adds a tab for each
     * non-empty list in store, subscription, assets, free order. It then selects the requested tab
     * and asks the wallet which packs are owned.
     */
    public void preparePage() {

        inAppItems = new ArrayList<>();
        subItems = new ArrayList<>();
        assetsItems = new ArrayList<>();
        freeItems = new ArrayList<>();

        List<Purchase> inapps = InappHandler.getInstance().getPurchaseInappList(getActivity(), cfg);
        List<Purchase> subs = InappHandler.getInstance().getSubPurchaseList(getActivity(), cfg);
        // Without an in-app SKU list nothing is built and no tabs are added, so the lists stay
        // empty.
        if(InappHandler.getInstance().getInappList() == null) {
            return;
        }

        // Default price of one token in money, replaced by the app config value tokenPrice when
        // that config exists.
        double tokenPrice = 0.15f;

        //Use the token price from the app config if available
        if(FrameWorkApp.frameWorkApp != null && FrameWorkApp.frameWorkApp.getConfig() != null) {
            tokenPrice = FrameWorkApp.frameWorkApp.getConfig().getDouble("tokenPrice");
        }
        ArrayList<StoreItem> packTemp = new ArrayList<>();
        ArrayList<StoreItem> jsTemp = new ArrayList<>();

        for(SkuDetails details : InappHandler.getInstance().getInappList()) {
            boolean purchase = false;

            // An item counts as purchased when any purchase has the same SKU.
            for(Purchase p : inapps) {
                if (p.getSku().equals(details.getSku())) {
                    purchase = true;
                    break;
                }
            }

            // The configured text is removed from the store title before display.
            StoreItem item = new StoreItem(details.getTitle().replace(cfg.getTitleReplace(), ""), details.getDescription(),
                    details.getSku(), details.getPrice(), cfg.getInappPicture(details.getSku()),0, purchase);

            // Asset packs go to the assets list and all others to the store list; js packs are
            // kept apart so they come after the other packs.
            if(details.getSku().startsWith("com.cytevo.assets_pack")) {
                if(details.getSku().startsWith("com.cytevo.assets_pack.js")) {
                    jsTemp.add(item);
                } else {
                    // Token price comes from a fixed amount of 2.99: with the default 0.15 per
                    // token, 2.99 / 0.15 = 19.93, rounded to 20 tokens. js packs get no token
                    // amount here.
                    item.setTokenAmount((int) Math.round(2.99 / tokenPrice));
                    packTemp.add(item);
                }
            } else {
                inAppItems.add(item);
            }

        }

        // Non-js packs first, then js packs.
        assetsItems.addAll(packTemp);
        assetsItems.addAll(jsTemp);

        // A tab is made only when its list has items and the tab strip exists.
        if(inAppItems.size() != 0 && tabLayout != null) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(R.string.framework_store_tab_inapp).setId(TAB_STORE);
            tabMap.put(TAB_STORE, tab);
            tabLayout.addTab(tab);
        }

        // Subscriptions are built the same way from the subscription SKU list and purchases,
        // without token amounts or sorting.
        for(SkuDetails details : InappHandler.getInstance().getSubsList()) {
            boolean purchase = false;

            for(Purchase p : subs) {
                if (p.getSku().equals(details.getSku())) {
                    purchase = true;
                    break;
                }
            }

            StoreItem item = new StoreItem(details.getTitle().replace(cfg.getTitleReplace(), ""), details.getDescription(),
                    details.getSku(), details.getPrice(), cfg.getInappPicture(details.getSku()),0, purchase);

            subItems.add(item);
        }

        if(subItems.size() != 0 && tabLayout != null) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(R.string.framework_store_tab_sub).setId(TAB_SUBS);
            tabMap.put(TAB_SUBS, tab);
            tabLayout.addTab(tab);
        }

        if(assetsItems.size() != 0 && tabLayout != null) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(R.string.framework_store_tab_assets).setId(TAB_ASSETS);
            tabMap.put(TAB_ASSETS, tab);
            tabLayout.addTab(tab);
        }

        // The free tab holds two offers, the external page (type 2) and the rewarded ad (type 1),
        // and appears only when ads config was given.
        if(tabLayout != null && adsConfig != null) {

            StoreItem patreon = new StoreItem(getString(R.string.framework_join_patreon), getString(R.string.framework_join_patreon_msg),
                    null, getString(R.string.framework_join), R.drawable.framework_join_patreon, -1, false);
            patreon.setType(2);
            freeItems.add(patreon);

            StoreItem ads = new StoreItem(getString(R.string.framework_free_rune), getString(R.string.framework_free_rune_msg),
                    null, getString(R.string.framework_watch), R.drawable.framework_rewarded_ads, -1, false);
            ads.setType(1);
            freeItems.add(ads);

            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(R.string.framework_store_tab_free_token).setId(TAB_FREE);
            tabMap.put(TAB_FREE, tab);
            tabLayout.addTab(tab);
        }

        if(tabLayout != null) {
            // Select the tab asked for through show, or else the store tab; a page without a tab
            // has no map entry.
            TabLayout.Tab tab = tabMap.get((showTab != -1 ? showTab : TAB_STORE));
            tabLayout.selectTab(tab);
        }

        // Asks the wallet which packs the user owns and marks them; wallet errors are ignored here
        // so the store still shows.
        WalletHandler.getInstance().checkPackage(getContext(), new OnWalletPackageListener() {
            @Override
            public void onPackageCheck(ArrayList<String> packs) {
                updatePackages(packs);
            }

            @Override
            public void onUserNotLogged() {

            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onOffline() {

            }
        });
    }

    /**
     * Marks each asset and store item whose SKU equals one of the owned pack ids. Flags are only
     * set, never cleared, and subscription and free items are left alone. The current page is then
     * shown again if an adapter exists.
     */
    private void updatePackages(ArrayList<String> packs) {

        for(StoreItem inap : assetsItems) {
            for(String pack : packs) {
                if(inap.getSku().equals(pack)) {
                    inap.setPurchased(true);
                    break;
                }
            }
        }

        for(StoreItem inap : inAppItems) {
            for(String pack : packs) {
                if(inap.getSku().equals(pack)) {
                    inap.setPurchased(true);
                    break;
                }
            }
        }

        if(mAdapter != null) {
            setPage(currentPage);
        }

    }

    /**
     * Only the base fragment state is saved; the lists, chosen tab and configs are not stored.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the list for a page id and makes the adapter on first use. The list is cleared first,
     * so an id outside the four tab constants leaves the adapter's list set to null.
     */
    private void setPage(int page) {

        if(mAdapter == null) {
            createAdapter();
        }

        mAdapter.setList(null);

        currentPage = page;
        switch (page) {
            case TAB_STORE:
                mAdapter.setList(inAppItems);
                break;
            case TAB_SUBS:
                mAdapter.setList(subItems);
                break;
            case TAB_ASSETS:
                mAdapter.setList(assetsItems);
                break;
            case TAB_FREE:
                mAdapter.setList(freeItems);
                break;
        }
    }

}
