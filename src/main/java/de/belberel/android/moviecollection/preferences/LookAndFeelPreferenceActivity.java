/*
 * Builds the look-and-feel settings screen, in which each listener writes the new value into a
 * static field of AppSettings. Many listeners also call AppSettings.requestReload, since the
 * change affects list or grid layout. Several listeners are also called once in onCreate with the
 * stored value and a default, so fields and summaries match what is persisted. A theme change
 * restarts this activity, and the fragment compares the picked value against the theme index
 * handed over by createFragment.
 */
package de.belberel.android.moviecollection.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.ThemeStyles;
import de.belberel.android.ui.dialog.PlaceholderTextPreference;
import de.belberel.android.ui.dialog.ThemePreference;

/**
 * Its fragment needs the current theme index, which createFragment passes in before the fragment
 * is shown.
 */
public class LookAndFeelPreferenceActivity extends BasePreferenceActivity {

    /**
     * Fragment which is displayed in the {@link LookAndFeelPreferenceActivity}.
     */
    public static class LookAndFeelPreferenceFragment extends PreferenceFragment {

        /**
         * -1 until setThemeIndex is called; with -1, any index the theme preference delivers
         * counts as a change.
         */
        private int themeIndex = -1;

        public void setThemeIndex(final int themeIndex) {
            this.themeIndex = themeIndex;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_ui_config);

            final ThemePreference themePreference = (ThemePreference) findPreference("app.theme.new");
            // The summary is built from the theme now in use: dark when the style is not light,
            // card style as reported by ThemeStyles, and a flag for when no action bar drawable is
            // set.
            themePreference.setSummary(ThemePreference.buildSummary(!ThemeStyles.isLightStyle(AppSettings.themeId),
                    ThemeStyles.isCardStyle(AppSettings.themeId),
                    ThemeStyles.getActionBarDrawable() == null));
            themePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Picking the index that is already active does nothing; any other index
                    // rebuilds the screen.
                    if (((Integer) newValue).intValue() != themeIndex) {
                        Log.e("LookAndFeelPreferenceAc", "theme changed -> restart");
                        // A new instance of this activity is started and the current one finished,
                        // so the screen is created again under the newly chosen theme.
                        getActivity().startActivity(
                                new Intent(getActivity(), LookAndFeelPreferenceActivity.class));
                        getActivity().finish();
                    }
                    // Returning false tells the framework not to store the value itself, so this
                    // listener persists nothing; its only effect is the restart.
                    return false;
                }
            });

            final CheckBoxPreference floatingActionButton = (CheckBoxPreference) this
                    .findPreference("app.useFloatingActionButton");
            floatingActionButton.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    AppSettings.useFloatingActionButton = (Boolean) newValue;
                    return true;
                }
            });

            CheckBoxPreference showBackdrop = (CheckBoxPreference) findPreference("backdrop.show");
            showBackdrop.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSettings.showBackdrop = (Boolean) newValue;
                    return true;
                }
            });

            // Listview additions
            final PlaceholderTextPreference customRowPreference = (PlaceholderTextPreference) this
                    .findPreference("list.view.custom.row");
            customRowPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // The text is always stored, even when the custom row is switched off.
                    AppSettings.customRow = String.valueOf(newValue);
                    // The on/off flag is read from shared preferences each time this runs (false
                    // if absent), so the summary reflects the flag as it was at that moment.
                    // Example: with text "X" and the flag on, the summary is "X"; with the flag
                    // off, it is the disabled string.
                    final boolean activateCustomRow = PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getBoolean("list.view.show.custom.row", Boolean.FALSE);

                    Log.i("LookAndFeelPreferenceAc", "onPreferenceChange: " + newValue + " active="
                            + activateCustomRow);

                    preference.setSummary(activateCustomRow ? AppSettings.customRow :
                            getString(R.string.disabled));
                    return true;
                }
            });
            // Replayed with the stored text, or "" when none is stored, so AppSettings.customRow
            // and the summary are set when the screen opens.
            customRowPreference.getOnPreferenceChangeListener().onPreferenceChange(customRowPreference,
                    PreferenceManager.getDefaultSharedPreferences(customRowPreference.getContext()).getString(
                            customRowPreference.getKey(), ""));

            final CheckBoxPreference listViewCompactPreference = (CheckBoxPreference) this
                    .findPreference("list.view.useCompact");
            listViewCompactPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    AppSettings.useCompactList = (Boolean) newValue;
                    // Switching between compact and normal rows changes list layout, so a reload
                    // is requested along with storing the flag.
                    AppSettings.requestReload();
                    return true;
                }
            });
            listViewCompactPreference.getOnPreferenceChangeListener().onPreferenceChange(
                    listViewCompactPreference,
                    PreferenceManager.getDefaultSharedPreferences(listViewCompactPreference.getContext())
                            .getBoolean(listViewCompactPreference.getKey(), Boolean.FALSE));

            /*
             * Cover Size Divider
             */

            final Preference coverSizeDividerPref = this
                    .findPreference("list.view.cover.size.divider");
            coverSizeDividerPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // The stored value is a string that is parsed to a double here, and a reload
                    // is requested because cover sizes depend on it.
                    AppSettings.coverSizeDivider = Double.parseDouble(newValue.toString());
                    AppSettings.requestReload();
                    return updateSummary(preference, newValue);
                }
            });
            // Replays the stored string (default ""), so the parse above runs on open as well.
            coverSizeDividerPref.getOnPreferenceChangeListener().onPreferenceChange(
                    coverSizeDividerPref,
                    PreferenceManager.getDefaultSharedPreferences(coverSizeDividerPref.getContext())
                            .getString(coverSizeDividerPref.getKey(), ""));

            /*
             * Grid View Columns
             */
            final Preference gridColumnsPortraitPref = this
                    .findPreference("grid_view_columns_portrait");
            gridColumnsPortraitPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // The column count is kept as a string and parsed to an int; the replay below
                    // falls back to "3" columns in portrait.
                    AppSettings.gridColumnsPortrait = Integer.parseInt(newValue.toString());
                    AppSettings.requestReload();
                    return updateSummary(preference, newValue);
                }
            });
            gridColumnsPortraitPref.getOnPreferenceChangeListener().onPreferenceChange(
                    gridColumnsPortraitPref,
                    PreferenceManager.getDefaultSharedPreferences(gridColumnsPortraitPref.getContext())
                            .getString(gridColumnsPortraitPref.getKey(), "3"));

            final Preference gridColumnsLandscapePref = this
                    .findPreference("grid_view_columns_landscape");
            gridColumnsLandscapePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Same handling as portrait; with nothing stored the replay below uses "5"
                    // columns in landscape.
                    AppSettings.gridColumnsLandscape = Integer.parseInt(newValue.toString());
                    AppSettings.requestReload();
                    return updateSummary(preference, newValue);
                }
            });
            gridColumnsLandscapePref.getOnPreferenceChangeListener().onPreferenceChange(
                    gridColumnsLandscapePref,
                    PreferenceManager.getDefaultSharedPreferences(gridColumnsLandscapePref.getContext())
                            .getString(gridColumnsLandscapePref.getKey(), "5"));

            /*
             * Transformer
             */
            final Preference transformerPref = this.findPreference("app.viewpager.transformer");
            transformerPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Stored as-is as a string and mirrored into the summary; no reload is
                    // requested, unlike the layout settings above.
                    AppSettings.viewPagerTransformer = newValue.toString();
                    return updateSummary(preference, newValue);
                }
            });
            transformerPref.getOnPreferenceChangeListener().onPreferenceChange(transformerPref,
                    PreferenceManager.getDefaultSharedPreferences(transformerPref.getContext()).getString(
                            transformerPref.getKey(), ""));

             /*
             * Text Size
             */
            final Preference textSizePref = this.findPreference("app.text.size.multiplicator");
            textSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Parsed as a float multiplier; the replay below uses "1.0" when nothing is
                    // stored, which gives unscaled text.
                    AppSettings.textSizeMultiplier = Float.parseFloat(newValue.toString());
                    AppSettings.requestReload();
                    return updateSummary(preference, newValue);
                }
            });
            textSizePref.getOnPreferenceChangeListener().onPreferenceChange(textSizePref,
                    PreferenceManager.getDefaultSharedPreferences(textSizePref.getContext()).getString(
                            textSizePref.getKey(), "1.0"));

            /*
             * Roboto
             */
            final CheckBoxPreference robotoFontPref = (CheckBoxPreference) this.findPreference("app.use.roboto.fontfamily");
            robotoFontPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // The font choice changes how rows are drawn, so a reload is requested; like
                    // the floating button and backdrop flags, this listener is not replayed on
                    // open.
                    AppSettings.useRobotoFont = (Boolean) newValue;
                    AppSettings.requestReload();
                    return true;
                }
            });
        }
    }

    @Override
    public PreferenceFragment createFragment() {
        final LookAndFeelPreferenceFragment fragment = new LookAndFeelPreferenceFragment();
        // currentTheme is handed over here, before the fragment's onCreate runs, so the theme
        // listener has an index to compare against.
        fragment.setThemeIndex(this.currentTheme);
        return fragment;
    }

}
