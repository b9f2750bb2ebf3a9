/*
 * Both checks ask ConnectivityManager for the active network and compare its type, so each reports
 * on that one network only.
 */
package de.belberel.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks whether the active network is a connected Wi-Fi or mobile network. "Online" is the one or
 * the other.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isWifiConnected(final Context context) {
        return isActiveAndConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(final Context context) {
        return isActiveAndConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    @SuppressWarnings("deprecation")
    private static boolean isActiveAndConnected(final Context context, final int type) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives null and so false.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // When Wi-Fi is the active network, isMobileConnected returns false even if mobile data is
        // also up.
        return info != null && info.isConnected() && info.getType() == type;
    }
}
