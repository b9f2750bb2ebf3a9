/*
 * Stand-in for Crashlytics (the SDK is not available): a logged exception goes to the device log
 * only; nothing is reported to a server.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "Non-fatal exception", throwable);
    }
}
