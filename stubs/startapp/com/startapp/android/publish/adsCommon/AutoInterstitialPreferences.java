/*
 * Stand-in for the StartApp ad SDK, which no package registry serves: it shows no ads and only
 * logs each call the app makes under the tag "StartApp", where a run or a test can read it.
 */
package com.startapp.android.publish.adsCommon;

public class AutoInterstitialPreferences {

    public AutoInterstitialPreferences setSecondsBetweenAds(int seconds) {
        return this;
    }
}
