package de.belberel.android.moviecollection.util;

import java.lang.reflect.Field;

/**
 * BuyAppDialog keeps its last dialog in a static field, which outlives each test's app. A test that
 * expects the dialog starts, as a new app process would, without it.
 */
public final class BuyAppDialogs {

    private BuyAppDialogs() {
    }

    public static void forget() {
        try {
            final Field dialog = BuyAppDialog.class.getDeclaredField("dialog");
            dialog.setAccessible(true);
            dialog.set(null, null);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
