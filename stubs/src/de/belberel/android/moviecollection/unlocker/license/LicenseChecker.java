// Stand-in for the licence check of the separate paid unlocker app. There is no licence server
// here, so the check always refuses.
package de.belberel.android.moviecollection.unlocker.license;

import android.content.ContentResolver;

public final class LicenseChecker {

    private LicenseChecker() {
    }

    public static boolean checkLicense(final ContentResolver contentResolver) {
        return false;
    }
}
