/*
 * Builds the general settings screen, in which each preference's change listener copies the new
 * value into a static field of AppSettings, sometimes also clearing caches or updating the
 * summary. Listeners only fire on user edits, so several are also called once in onCreate with the
 * stored value, or a default when nothing is stored. This keeps AppSettings and the summaries in
 * step with what is persisted. Within onCreate the shake-intensity preference must be looked up
 * before the shake checkbox's listener is created, because that listener enables or disables it.
 */
package de.belberel.android.moviecollection.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.prefs.SeekBarDialogPreference;

import java.util.Locale;

/**
 * Hosts GeneralPreferenceFragment; the surrounding activity behaviour comes from
 * BasePreferenceActivity.
 */
public class GeneralPreferenceActivity extends BasePreferenceActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    public PreferenceFragment createFragment() {
        return new GeneralPreferenceFragment();
    }

    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be inflated first; every findPreference below depends on those keys
            // existing.
            addPreferencesFromResource(R.xml.pref_general);

            CheckBoxPreference useEnglishLang = (CheckBoxPreference) findPreference("movies.details.language_english");
            useEnglishLang.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Checked means English; unchecking falls back to the device's default locale
                    // rather than to a stored choice.
                    AppSettings.locale = ((Boolean) newValue).booleanValue() ? Locale.ENGLISH : Locale.getDefault();
                    // Cached movie and series data was loaded under the previous locale, so both
                    // caches are emptied to force a reload in the new language.
                    CacheManager.clearMovies();
                    CacheManager.clearSeries();
                    return true;
                }
            });

            CheckBoxPreference reloadDetails = (CheckBoxPreference) findPreference("medium.automatic.details.reload");
            reloadDetails.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    AppSettings.reloadMediumDetails = (Boolean) newValue;
                    return true;
                }
            });

            // The choices are filled from MediumFormat in code, so the display names and the
            // stored ids come from the same source.
            ListPreference defaultFormat = (ListPreference) findPreference("app.default.media.format");
            defaultFormat.setEntries(MediumFormat.NAMES);
            defaultFormat.setEntryValues(MediumFormat.IDS);
            defaultFormat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // The preference holds the format's id as a string (the entry values are
                    // MediumFormat.IDS); AppSettings keeps it as an int.
                    AppSettings.defaultMediaFormat = Integer.parseInt(newValue.toString());
                    return updateSummary(preference, newValue);
                }
            });
            // The listener is run by hand with the stored id, or with BLU_RAY's id as a string
            // when nothing is stored, so AppSettings.defaultMediaFormat and the summary are set as
            // soon as the screen opens.
            defaultFormat.getOnPreferenceChangeListener().onPreferenceChange(defaultFormat,
                    PreferenceManager.getDefaultSharedPreferences(defaultFormat.getContext())
                            .getString(defaultFormat.getKey(), String.valueOf(MediumFormat.BLU_RAY.id)));

            final SeekBarDialogPreference intensityPreference =
                    (SeekBarDialogPreference) this.findPreference("app.shake.intensity");
            // With a minimum of 1 the slider cannot produce an intensity of zero.
            intensityPreference.setMinValue(1);
            intensityPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSettings.shakeIntensity = (Integer) newValue;
                    return updateSummary(preference, newValue);
                }
            });
            // The intensity is stored as an int; 10 is used when the key is absent, and the
            // listener copies it into AppSettings.shakeIntensity.
            intensityPreference.getOnPreferenceChangeListener().onPreferenceChange(intensityPreference,
                    PreferenceManager.getDefaultSharedPreferences(intensityPreference.getContext())
                            .getInt(intensityPreference.getKey(), 10));
            /*
             * CheckOnShakePref
             */
            CheckBoxPreference shakeRandomMovie = (CheckBoxPreference) findPreference("app.shake.random.movie");
            shakeRandomMovie.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    final Boolean shakeRandomMovie = (Boolean) newValue;
                    // The intensity slider is only editable while shake-for-random-movie is on.
                    intensityPreference.setEnabled(shakeRandomMovie);
                    AppSettings.shakeRandomMovie = shakeRandomMovie;
                    return true;
                }
            });
            // Replaying the stored flag (default false) sets the slider's enabled state on open;
            // with nothing stored, the slider starts disabled.
            shakeRandomMovie.getOnPreferenceChangeListener().onPreferenceChange(shakeRandomMovie,
                    PreferenceManager.getDefaultSharedPreferences(shakeRandomMovie.getContext()).getBoolean(
                            shakeRandomMovie.getKey(), false));

            /*
             * Scanner library
             */
            ListPreference scannerPref = (ListPreference) findPreference("app.scanner.library");
            // Entry labels and stored values are the same two strings, so the listener can compare
            // the raw value directly.
            scannerPref.setEntries(new String[]{"ZXING", "ZBAR"});
            scannerPref.setEntryValues(new String[]{"ZXING", "ZBAR"});
            scannerPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Only "ZXING" selects ZXing; "ZBAR" or any other value sets the flag to
                    // false.
                    AppSettings.useZxingScanner = "ZXING".equals(newValue.toString());
                    return updateSummary(preference, newValue);
                }
            });
            // With nothing stored the screen starts on "ZXING", which makes useZxingScanner true.
            scannerPref.getOnPreferenceChangeListener().onPreferenceChange(scannerPref,
                    PreferenceManager.getDefaultSharedPreferences(scannerPref.getContext()).getString(
                            scannerPref.getKey(), "ZXING"));
        }
    }

}
