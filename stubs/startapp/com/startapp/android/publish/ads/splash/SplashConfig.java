/*
 * Stand-in for the StartApp ad SDK, which no package registry serves: it shows no ads and only
 * logs each call the app makes under the tag "StartApp", where a run or a test can read it.
 */
package com.startapp.android.publish.ads.splash;

public class SplashConfig {

    public enum Theme { DEEP_BLUE }

    public SplashConfig setTheme(Theme theme) {
        return this;
    }
}
