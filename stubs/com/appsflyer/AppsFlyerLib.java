package com.appsflyer;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AppsFlyer attribution service (not here): it keeps the key and logs, under the
 * tag "AppsFlyer", what would be sent.
 */
public class AppsFlyerLib {
    static String key;

    public static void setAppsFlyerKey(String appsFlyerKey) {
        key = appsFlyerKey;
        Log.i("AppsFlyer", "key set: " + key);
    }

    public static void sendTracking(Context context) {
        Log.i("AppsFlyer", "tracking sent for " + context.getPackageName() + " with key " + key);
    }
}
