/*
 * Shows the release notes from an asset text file chosen by the device language, rendered as HTML
 * in a scrolling dialog with an OK button. If that language's file cannot be read, it retries with
 * the English file, and if that also fails it logs the error and shows nothing. In the free
 * version a free-version notice is put in front of the notes in both paths. Full-version status
 * uses the same unlocker-and-license check as the info dialog.
 */
package de.belberel.android.moviecollection.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.unlocker.Lock;
import de.belberel.android.moviecollection.unlocker.license.LicenseChecker;
import de.belberel.android.moviecollection.util.PackageUtils.AppInstalledCheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

@SuppressWarnings("SpellCheckingInspection")
public class ReleaseNotesDialog {

    private static String getReleaseNotesPath(final Locale locale) {
        // Only the language code is used, so a German locale gives
        // "releasenotes/changelog-de.txt".
        return String.format(Locale.getDefault(), "releasenotes/changelog-%s.txt", locale.getLanguage());
    }

    /**
     * Returns a StringBuilder so callers can insert a prefix; each line gets a trailing newline,
     * and the reader uses the platform default charset.
     */
    private static StringBuilder readAssetText(final Activity activity, final String path) throws IOException {
        InputStream releaseNotesInputStream = null;
        try {
            releaseNotesInputStream = activity.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(releaseNotesInputStream));

            StringBuilder finalReleaseNotesText = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                finalReleaseNotesText.append(line).append("\n");
            }
            return finalReleaseNotesText;
        } finally {
            // Only the raw asset stream is closed here, and errors from closing are ignored so
            // they cannot hide the read result or its exception.
            if (releaseNotesInputStream != null) {
                try {
                    releaseNotesInputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public static void showReleaseNotes(final Activity activity) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        ScrollView scrollView = new ScrollView(activity);
        TextView textView = new TextView(activity);
        textView.setPadding(30, 30, 30, 30);
        // Short-circuits, so the license is checked only when the unlocker is installed.
        boolean isFullVersion = AppInstalledCheck.isInstalled(activity, Lock.class)
                && LicenseChecker.checkLicense(activity.getContentResolver());

        try {
            StringBuilder finalReleaseNotesText = readAssetText(activity, getReleaseNotesPath(Locale.getDefault()));

            if (!isFullVersion) {
                // Because the combined text goes through Html.fromHtml, the notice uses <br> tags
                // for its line breaks.
                finalReleaseNotesText.insert(0,
                        activity.getString(R.string.dialog_free_version,
                                AppSettings.getDefaultPageSize()) + "<br><br>");
            }

            textView.setText(Html.fromHtml(finalReleaseNotesText.toString()));
        } catch (IOException e) {
            // The English file serves as the fallback for any language without its own notes.
            Log.i("ShowReleaseNotesUtil", "Release notes not found for " + Locale.getDefault().getLanguage());
            try {
                StringBuilder finalReleaseNotesText = readAssetText(activity, getReleaseNotesPath(Locale.ENGLISH));

                if (!isFullVersion) {
                    finalReleaseNotesText.insert(0,
                            activity.getString(R.string.dialog_free_version,
                                    AppSettings.getDefaultPageSize()) + "<br><br>");
                }

                textView.setText(Html.fromHtml(finalReleaseNotesText.toString()));
            } catch (IOException e1) {
                Log.e("ShowReleaseNotesUtil", "Error occurred during show release notes", e1);
                // Returning here skips the dialog, so missing notes produce only a log entry.
                return;
            }
        }

        scrollView.addView(textView);
        dialogBuilder.setTitle(R.string.release_notes);
        dialogBuilder.setView(scrollView);
        dialogBuilder.setPositiveButton(R.string.ok, null);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

}
