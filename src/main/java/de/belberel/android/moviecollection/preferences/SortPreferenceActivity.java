/*
 * Shows the sort preferences from pref_sort as a fragment inside BasePreferenceActivity, which
 * supplies the theme, the toolbar and the restart when the theme changes. The fragment ties the
 * ignored-articles text and the checkbox that enables it to AppSettings and clears the current
 * medium list when either one changes. Each listener is called once with the stored value, so
 * AppSettings and the summaries are ready as soon as the fragment is created. The plain
 * updateSummary calls resolve to the static helper inherited from BasePreferenceActivity.
 */
package de.belberel.android.moviecollection.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.util.AppSettings;

public class SortPreferenceActivity extends BasePreferenceActivity {

	@Override
	public PreferenceFragment createFragment() {
		// Returns a new fragment each time; the base class calls this only when content_frame is
		// empty.
		return new SortPreferenceFragment();
	}
	
	public static class SortPreferenceFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_sort);

			final EditTextPreference ignoredArticlesPreference = (EditTextPreference) findPreference("sort.ignore.artikel_to_ignore");
			ignoredArticlesPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					final String value = (String) newValue;
					try {
						// If buildSearchPattern throws, returning false keeps the previous text
						// and an alert is shown on the host activity; on success the medium list
						// is cleared so it gets rebuilt.
						AppSettings.articleToIgnore = AppSettings.buildSearchPattern(value);
						CurrentMediumList.clearMediums();
					} catch (Exception e) {
						Crouton.showText(getActivity(), "Invalid values.", Style.ALERT);
						return false;
					}

					return updateSummary(preference, newValue);
				}
			});

			// The first call uses the stored text, or the default articles string resource.
			ignoredArticlesPreference.getOnPreferenceChangeListener().onPreferenceChange(ignoredArticlesPreference,
					PreferenceManager.getDefaultSharedPreferences(ignoredArticlesPreference.getContext()).getString(ignoredArticlesPreference.getKey(), getString(R.string.pref_default_articles_to_ignore)));

			final CheckBoxPreference ignoredArticlePreference = (CheckBoxPreference) findPreference("sort.ignore.artikel");
			ignoredArticlePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final Boolean ignoreArticle = (Boolean) newValue;

					AppSettings.ignoreArticle = ignoreArticle;
					CurrentMediumList.clearMediums();
					// The articles text field is enabled only while the checkbox is checked; the
					// first call below, with default false, sets its starting state.
					ignoredArticlesPreference.setEnabled(ignoreArticle);

					return true;
				}
			});

			ignoredArticlePreference.getOnPreferenceChangeListener().onPreferenceChange(ignoredArticlePreference,
					PreferenceManager.getDefaultSharedPreferences(ignoredArticlePreference.getContext()).getBoolean(ignoredArticlePreference.getKey(), false));
		}
	}
}
