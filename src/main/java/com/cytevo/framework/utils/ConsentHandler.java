package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cytevo.framework.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Asks once whether ads may be personalised and keeps the answer in preferences.
 */
public class ConsentHandler {

    private static ConsentHandler instance;

    public static ConsentHandler getInstance() {
        if (instance == null) {
            instance = new ConsentHandler();
        }
        return instance;
    }

    /**
     * Shows the consent dialog while no answer is kept. True when it shows it, false when the
     * answer is known.
     */
    public boolean checkConsent(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("FrameworkConsent", Context.MODE_PRIVATE);
        if (prefs.contains("personalizedAds")) {
            return false;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.framework_consent_title)
                .setMessage(R.string.framework_consent_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.framework_consent_yes, (dialog, which) -> prefs.edit().putBoolean("personalizedAds", true).apply())
                .setNegativeButton(R.string.framework_consent_no, (dialog, which) -> prefs.edit().putBoolean("personalizedAds", false).apply())
                .show();
        return true;
    }
}
