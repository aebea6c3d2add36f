/*
 * Decides on each call whether to show a cross-promotion dialog, using the two counters kept in
 * the FrameworkCrossPromo preferences; one shared instance serves every caller.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cytevo.framework.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Promotes the studio's other app. Every call counts a start in preferences; the dialog shows at
 * the start numbered firstStart, then every `every` starts, at most maxTimes times.
 */
public class CrossPromotionHandler {

    private static CrossPromotionHandler instance;

    public static CrossPromotionHandler getInstance() {
        if (instance == null) {
            instance = new CrossPromotionHandler();
        }
        return instance;
    }

    /**
     * True when it shows the promotion.
     */
    public boolean checkCrossPromo(Activity activity, int firstStart, int every, int maxTimes) {
        SharedPreferences prefs = activity.getSharedPreferences("FrameworkCrossPromo", Context.MODE_PRIVATE);
        // The call is counted as a start before anything is decided, so the count is stored even
        // when nothing is shown.
        int starts = prefs.getInt("starts", 0) + 1;
        int shown = prefs.getInt("shown", 0);
        prefs.edit().putInt("starts", starts).apply();
        // Example: firstStart 3, every 5, maxTimes 2 shows on starts 3 and 8, then returns false
        // from then on because shown reaches 2. every must be positive: with 0 the modulo throws
        // ArithmeticException once the earlier checks pass.
        if (shown >= maxTimes || starts < firstStart || (starts - firstStart) % every != 0) {
            return false;
        }
        // The showing is counted before the dialog appears, whether or not the user opens the
        // link.
        prefs.edit().putInt("shown", shown + 1).apply();
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.framework_cross_promo_title)
                .setMessage(R.string.framework_cross_promo_msg)
                .setPositiveButton(R.string.framework_cross_promo_open, (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.framework_cross_promo_url)))))
                .setNegativeButton(R.string.framework_later, null)
                .show();
        return true;
    }
}
