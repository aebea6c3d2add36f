package com.cytevo.framework.utils;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.cytevo.framework.FrameWorkApp;
import com.cytevo.framework.items.StoreItem;
import com.cytevo.framework.listeners.OnWalletListener;
import com.cytevo.framework.listeners.OnWalletPackageListener;
import com.cytevo.framework.listeners.OnWalletTokenListener;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's wallet: one "Wallet" row per user (Owner = the user's objectId) holding
 * the token balance (Tokens), the owned asset packs (Packages, a list of SKUs) and the Patreon
 * state (PatreonTier, PatreonActive), which only the server side sets. Every call reads the row
 * from the server again, creates it empty for a user who has none yet, and keeps it in the
 * FrameWorkApp wallet cache. Callbacks come on the main thread.
 */
public class WalletHandler {

    private static final String CLASS_NAME = "Wallet";
    private static final String OWNER = "Owner";
    private static final String TOKENS = "Tokens";
    private static final String PACKAGES = "Packages";

    /**
     * Only SKUs under this prefix are asset packs, the ones the wallet keeps.
     */
    private static final String PACK_PREFIX = "com.cytevo.assets_pack";

    private static WalletHandler instance;

    /** The callbacks of the load on its way and the user it is for; null when none is. */
    private ArrayList<OnLoaded> waiting;
    private String waitingFor;

    private WalletHandler(){

    }

    public static WalletHandler getInstance(){
        if(instance == null){
            instance = new WalletHandler();
        }
        return instance;
    }

    /**
     * Loads the wallet; with nobody logged in this answers onFailed.
     */
    public void getWallet(final OnWalletListener listener){
        if(ParseUser.getCurrentUser() == null){
            listener.onFailed();
            return;
        }

        load(new OnLoaded() {
            @Override
            public void onLoaded(ParseObject wallet) {
                listener.onWalletLoaded(wallet);
            }

            @Override
            public void onError(ParseException e) {
                if(e.getCode() == ParseException.CONNECTION_FAILED){
                    listener.onOffline();
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    public void getTokens(Context context, final OnWalletTokenListener listener){
        if(ParseUser.getCurrentUser() == null){
            listener.onUserNotLogged();
        } else if(!Utils.getInstance().isOnline(context)){
            listener.onOffline();
        } else {
            load(new OnLoaded() {
                @Override
                public void onLoaded(ParseObject wallet) {
                    listener.onTokenReceived(wallet.getInt(TOKENS));
                }

                @Override
                public void onError(ParseException e) {
                    if(e.getCode() == ParseException.CONNECTION_FAILED){
                        listener.onOffline();
                    } else {
                        listener.onFailed();
                    }
                }
            });
        }
    }

    /**
     * Called once a purchase has been consumed. The wallet is read again, so that tokens the
     * server has credited for it show in the cache; nothing is credited here.
     */
    public void checkTokens(Context context, Purchase purchase){
        if(ParseUser.getCurrentUser() == null || !Utils.getInstance().isOnline(context)){
            return;
        }

        load(new OnLoaded() {
            @Override
            public void onLoaded(ParseObject wallet) {
            }

            @Override
            public void onError(ParseException e) {
            }
        });
    }

    public void checkPackage(Context context, final OnWalletPackageListener listener){
        change(context, null, listener);
    }

    /**
     * Adds the asset pack of a completed purchase to the wallet, then answers with all packs
     * owned.
     */
    public void addPurchase(Context context, final Purchase purchase, final OnWalletPackageListener listener){
        change(context, wallet -> {
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
                return false;
            }
            if(purchase.getSku().startsWith(PACK_PREFIX)){
                wallet.addUnique(PACKAGES, purchase.getSku());
            }
            return true;
        }, listener);
    }

    /**
     * Pays the item's token price out of the wallet and adds the item to the packs owned, then
     * answers with all packs owned. An item with no token price, or one that costs more than
     * the balance, answers onFailed and changes nothing.
     */
    public void purchaseStoreItem(Context context, final StoreItem item, final OnWalletPackageListener listener){
        change(context, wallet -> {
            int price = item.getTokenAmount();
            if(price <= 0 || wallet.getInt(TOKENS) < price){
                return false;
            }
            wallet.increment(TOKENS, -price);
            wallet.addUnique(PACKAGES, item.getSku());
            return true;
        }, listener);
    }

    /**
     * Loads the wallet, lets the edit change it (none just reads it), saves a changed wallet and
     * answers with the packs owned. A refused edit answers onFailed.
     */
    private void change(Context context, final Edit edit, final OnWalletPackageListener listener){
        if(ParseUser.getCurrentUser() == null){
            listener.onUserNotLogged();
            return;
        }
        if(!Utils.getInstance().isOnline(context)){
            listener.onOffline();
            return;
        }

        load(new OnLoaded() {
            @Override
            public void onLoaded(final ParseObject wallet) {
                if(edit == null){
                    listener.onPackageCheck(getPackages(wallet));
                } else if(!edit.apply(wallet)){
                    listener.onFailed();
                } else {
                    wallet.saveInBackground(e -> {
                        if(e == null){
                            listener.onPackageCheck(getPackages(wallet));
                            return;
                        }
                        // Drops the unsaved change, so that no later save sends it.
                        wallet.revert();
                        onError(e);
                    });
                }
            }

            @Override
            public void onError(ParseException e) {
                if(e.getCode() == ParseException.CONNECTION_FAILED){
                    listener.onOffline();
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    private ArrayList<String> getPackages(ParseObject wallet){
        List<String> packages = wallet.getList(PACKAGES);
        return packages == null ? new ArrayList<>() : new ArrayList<>(packages);
    }

    /**
     * Reads the current user's wallet from the server, or creates an empty one that only the
     * user can read and write, and puts it in the FrameWorkApp cache before answering. Loads
     * asked for while one is on its way share its answer, so no second wallet is created.
     */
    private void load(final OnLoaded callback){
        final ParseUser user = ParseUser.getCurrentUser();
        if(waiting != null && user.getObjectId().equals(waitingFor)){
            waiting.add(callback);
            return;
        }
        final ArrayList<OnLoaded> callbacks = new ArrayList<>();
        callbacks.add(callback);
        waiting = callbacks;
        waitingFor = user.getObjectId();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_NAME);
        query.whereEqualTo(OWNER, user.getObjectId());
        query.getFirstInBackground((wallet, e) -> {
            if(e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND){
                final ParseObject created = new ParseObject(CLASS_NAME);
                created.put(OWNER, user.getObjectId());
                created.put(TOKENS, 0);
                created.put(PACKAGES, new ArrayList<String>());
                created.setACL(new ParseACL(user));
                created.saveInBackground(e1 -> answerLoad(callbacks, created, e1));
            } else {
                answerLoad(callbacks, wallet, e);
            }
        });
    }

    private void answerLoad(ArrayList<OnLoaded> callbacks, ParseObject wallet, ParseException e){
        if(waiting == callbacks){
            waiting = null;
        }
        if(e == null){
            FrameWorkApp.setWallet(wallet);
        }
        for(OnLoaded callback : callbacks){
            if(e == null){
                callback.onLoaded(wallet);
            } else {
                callback.onError(e);
            }
        }
    }

    private interface OnLoaded {
        void onLoaded(ParseObject wallet);
        void onError(ParseException e);
    }

    private interface Edit {
        /**
         * Changes the wallet; false refuses the change.
         */
        boolean apply(ParseObject wallet);
    }
}
