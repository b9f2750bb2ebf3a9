/*
 * Stand-in for Google Analytics v3's EasyTracker (the SDK jar is not available). It takes the calls
 * the app makes and sends nothing: no hit leaves the device.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    /** Takes a hit built by {@link MapBuilder} and drops it. */
    public void send(Map<String, String> params) {
    }
}
