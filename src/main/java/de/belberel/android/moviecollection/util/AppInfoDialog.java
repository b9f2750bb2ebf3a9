/*
 * Builds and shows the app's info dialog from an inflated layout: it fills in the version name and
 * developer text, and labels the app as full or free depending on whether the unlocker package is
 * installed and its license check passes. The dialog is created before the click listener is
 * attached so the listener can dismiss it. Tapping the buy area opens the store page through a
 * market: URI and then closes the dialog. Version and font choice come from whatever AppSettings
 * last loaded, so loadSettings should have run first.
 */
package de.belberel.android.moviecollection.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.unlocker.Lock;
import de.belberel.android.moviecollection.unlocker.license.LicenseChecker;
import de.belberel.android.moviecollection.util.PackageUtils.AppInstalledCheck;

public class AppInfoDialog {

    public static void showAppInfo(final Activity activity) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        final View appInfoContent = activity.getLayoutInflater().inflate(R.layout.dialog_app_info, null);

        final TextView appTitle = (TextView) appInfoContent.findViewById(R.id.txtAppName);
        final TextView appVersion = (TextView) appInfoContent.findViewById(R.id.txtAppVersion);
        final TextView appVersionInfo = (TextView) appInfoContent.findViewById(R.id.txtAppVersionBuyStatus);

        final TextView developInfos = (TextView) appInfoContent.findViewById(R.id.txtDevelopInfos);
        final TextView tmdbInfos = (TextView) appInfoContent.findViewById(R.id.txtTmdbHint);
        final TextView buyApp = (TextView) appInfoContent.findViewById(R.id.txtInfoRate);
        final LinearLayout buyAppWrapper = (LinearLayout) appInfoContent.findViewById(R.id.appBuyInfoStatusWrapper);

        // The light font goes onto every text view of the dialog, but only while the Roboto
        // setting is on.
        if (AppSettings.useRobotoFont) {
            FontCache.apply(FontCache.getLight(activity), appVersion, appVersionInfo, appTitle, tmdbInfos, developInfos, buyApp);
        }

        appVersion.setText(activity.getString(R.string.dialog_app_version_prefix, AppSettings.appVersion));

        // The developer string resource holds HTML markup, so it is rendered with Html.fromHtml
        // instead of being shown as plain text.
        developInfos.setText(Html.fromHtml(activity.getString(R.string.dialog_developer_information)));

        final boolean unlockerInstalled = AppInstalledCheck.isInstalled(activity, Lock.class);
        // The && short-circuits, so the license is checked only when the unlocker is installed;
        // without the unlocker the dialog always shows the free-version text.
        final boolean unlocked = unlockerInstalled && LicenseChecker.checkLicense(activity.getContentResolver());

        // The free-version text is formatted with getDefaultPageSize, which currently yields 40.
        final String versionInfo = unlocked ? activity.getString(R.string.dialog_full_version)
                : activity.getString(R.string.dialog_free_version, AppSettings.getDefaultPageSize());
        appVersionInfo.setText(versionInfo);

        dialogBuilder.setView(appInfoContent);

        final AlertDialog dialog = dialogBuilder.create();
        buyAppWrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                final Intent browseStoreURLIntent = new Intent(Intent.ACTION_VIEW);

                browseStoreURLIntent.setData(Uri.parse("market://details?id=de.belberel.android.moviecollection"));
                activity.startActivity(browseStoreURLIntent);

                // Any exception from dismissing is logged at info level and swallowed, so the
                // click handler does not throw after the store activity has been started.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.i("ShowAppInfoUtil", "Dismiss dialog", e);
                }
            }
        });

        dialog.show();
    }
}
