package com.cytevo.framework;

import android.app.Application;

import com.cytevo.framework.R;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseObject;

/**
 * The framework's application: it sets up Parse (with its local datastore) against the server
 * named in the string resources, and keeps the server's config and the user's wallet.
 */
public class FrameWorkApp extends Application {

    public static FrameWorkApp frameWorkApp;

    private static ParseObject wallet;

    private ParseConfig config;

    @Override
    public void onCreate() {
        super.onCreate();
        frameWorkApp = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        // Asked once, at start, so that the first shop page already has the server's values.
        ParseConfig.getInBackground((fetched, e) -> {
            if (e == null)
                config = fetched;
        });
    }

    /**
     * The server's config once the fetch started in onCreate has answered, null before.
     */
    public ParseConfig getConfig() {
        return config;
    }

    /**
     * The logged-in user's wallet as WalletHandler last loaded it, null before.
     */
    public static ParseObject getWallet() {
        return wallet;
    }

    public static void setWallet(ParseObject loaded) {
        wallet = loaded;
    }

    public static void destroyWallet() {
        wallet = null;
    }
}
