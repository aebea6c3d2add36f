/*
 * Stand-in for the AdColony SDK, which Maven Central does not serve. No AdColony service runs
 * here, so configure sets nothing up and answers false.
 */
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {
    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return false;
    }
}
