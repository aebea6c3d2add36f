/* Stand-in for the Google Mobile Ads SDK's callback of a full-screen (interstitial, rewarded) ad. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
