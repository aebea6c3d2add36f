/* Stand-in for the Google Mobile Ads SDK's entry point. There is no ad service to start here. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
