package de.belberel.android.ui;

import android.content.Context;

/**
 * Conversions between display units.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Density-independent pixels to pixels, rounded; 4 dp are 12 px on a 3.0 density screen.
     */
    public static int dpToPx(final int dp, final Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
