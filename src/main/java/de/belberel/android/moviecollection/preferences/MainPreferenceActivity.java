/*
 * Builds the root settings screen by combining two XML resources into one fragment. The link
 * entries open the general, sort and look-and-feel screens, and the info entries show open-source
 * licenses and the app version. addLink is the shared helper: it finds a preference by key,
 * optionally sets its summary and attaches a click handler. onCreate inflates the links before the
 * info section, which fixes their order on screen.
 */
package de.belberel.android.moviecollection.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.ui.OpenSourcesDialogPreference;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.ReleaseNotesDialog;

import java.util.ArrayList;
import java.util.List;

public class MainPreferenceActivity extends BasePreferenceActivity {

    /**
     * Fragment which is displayed in the {@link MainPreferenceActivity}.
     */
    public static class MainPreferenceFragment extends PreferenceFragment {

        /**
         * Each link starts its own settings activity; the handler returns true to mark the click
         * as handled.
         */
        private void addLinkPreferences() {
            addPreferencesFromResource(R.xml.pref_links);
            addLink("link_general", null, new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    startActivity(new Intent(getActivity(), GeneralPreferenceActivity.class));
                    return true;
                }
            });
            addLink("link_sort", null, new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    startActivity(new Intent(getActivity(), SortPreferenceActivity.class));
                    return true;
                }
            });
            addLink("link_look_and_feel", null, new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    startActivity(new Intent(getActivity(), LookAndFeelPreferenceActivity.class));
                    return true;
                }
            });
        }

        /**
         * A key missing from the inflated XML is skipped without error. A null title keeps the
         * summary given in XML, and any other title replaces it.
         */
        private void addLink(final String key, final String title,
                final OnPreferenceClickListener onPreferenceClickListener) {
            final Preference pref = findPreference(key);
            if (pref != null) {
                if (title != null)
                    pref.setSummary(title);
                pref.setOnPreferenceClickListener(onPreferenceClickListener);
            }
        }

        private void addInfoPreferences() {
            addPreferencesFromResource(R.xml.pref_info);

            // The license dialog is given its full library list before it is shown; each entry
            // holds a display name, an artifact label and a license reference.
            final OpenSourcesDialogPreference pref = (OpenSourcesDialogPreference) findPreference("open_source_licenses");
            final List<OpenSourcesDialogPreference.Library> librarys = new ArrayList<OpenSourcesDialogPreference.Library>();
            librarys.add(OpenSourcesDialogPreference.createLibrary("android-support", "android-support-v4", "licenses/android-support-v4.jar.license.txt"));
            // Crouton's entry passes the text returned by Crouton.getLicenseText(), where the
            // other entries pass a path under licenses/.
            librarys.add(OpenSourcesDialogPreference.createLibrary(Crouton.class.getSimpleName(), "crouton-1.8.5", Crouton.getLicenseText()));
            librarys.add(OpenSourcesDialogPreference.createLibrary("jsoup", "jsoup-1.7.2.jar", "licenses/jsoup.txt"));
            librarys.add(OpenSourcesDialogPreference.createLibrary("listviewanimations", "com.haarman.listviewanimations-3.1.0",
                    "licenses/listviewanimations.txt"));
            librarys.add(OpenSourcesDialogPreference.createLibrary("PhotoView", "photoview-1.2.4.jar", "licenses/photoview.txt"));
            librarys.add(OpenSourcesDialogPreference.createLibrary("Simple XML", "simple-xml-2.7.1.jar", "licenses/simple-xml.txt"));
            librarys.add(OpenSourcesDialogPreference.createLibrary("universal-image-loader", "universal-image-loader-1.9.5.jar",
                    "licenses/universal-image-downloader.txt"));
            librarys.add(OpenSourcesDialogPreference.createLibrary("Zbar", "zbar.jar, libiconv.so, libzbarni.so", "licenses/zbar.txt"));
            pref.setLibraries(librarys);

            // -- Version-Pref
            addLink("app_version", AppSettings.appVersion, new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    ReleaseNotesDialog.showReleaseNotes(getActivity());
                    return true;
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Both resources are added to the same screen in turn, so the link entries are placed
            // before the info entries.
            addLinkPreferences();
            addInfoPreferences();
        }
    }

    @Override
    public PreferenceFragment createFragment() {
        return new MainPreferenceFragment();
    }

}
