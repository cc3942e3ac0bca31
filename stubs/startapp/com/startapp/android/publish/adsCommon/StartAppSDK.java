/*
 * Stand-in for the StartApp ad SDK, which no package registry serves: it shows no ads and only
 * logs each call the app makes under the tag "StartApp", where a run or a test can read it.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
        Log.i("StartApp", "init " + appId + " returnAds=" + returnAds);
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
        Log.i("StartApp", "setUserConsent " + consentType + " " + enabled);
    }
}
