/*
 * Stand-in for the StartApp ad SDK, which no package registry serves: it shows no ads and only
 * logs each call the app makes under the tag "StartApp", where a run or a test can read it.
 */
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.ads.splash.SplashConfig;

public class StartAppAd {

    public static void disableSplash() {
        Log.i("StartApp", "disableSplash");
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
        Log.i("StartApp", "showSplash");
    }

    public static void disableAutoInterstitial() {
        Log.i("StartApp", "disableAutoInterstitial");
    }

    public static void setAutoInterstitialPreferences(AutoInterstitialPreferences preferences) {
        Log.i("StartApp", "setAutoInterstitialPreferences");
    }

    public static void onBackPressed(Context context) {
        Log.i("StartApp", "onBackPressed");
    }
}
