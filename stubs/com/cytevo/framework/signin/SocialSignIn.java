package com.cytevo.framework.signin;

import android.app.Activity;

import java.util.Map;

/**
 * STAND-IN for the Google and Facebook sign-in services, which are not rebuilt here (no sign-in
 * SDK is used and nothing is reached). Every request answers that sign-in with that provider is
 * not available; onSignedIn is never called.
 */
public final class SocialSignIn {

    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";

    public interface Callback {
        /** The provider's auth data for ParseUser.logInWithInBackground(provider, authData). */
        void onSignedIn(Map<String, String> authData);

        void onFailed(String message);
    }

    private SocialSignIn() {
    }

    public static void signIn(Activity activity, String provider, Callback callback) {
        String name = provider.equals(GOOGLE) ? "Google" : "Facebook";
        callback.onFailed(name + " sign-in is not available here.");
    }
}
