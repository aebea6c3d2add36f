/*
 * Callbacks for the login page's sign-in and login choices: email, Google and Facebook.
 */
package com.cytevo.framework.listeners;

public interface OnLoginPageCallback {
    void onSignInWithEmail();

    void onSignInWithGoogle();

    void onSignInWithFB();

    void onLoginWithGoogle();

    void onLoginWithFacebook();

    void onLoginWithEmail();
}
