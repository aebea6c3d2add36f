/*
 * Stand-in for the Google Mobile Ads SDK's load error. No ad service runs here, so every load ends
 * with the SDK's "no fill" error (code 3), which noFill (the stand-in's own) makes.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No ad service here: no fill.", "com.google.android.gms.ads");
    }
}
