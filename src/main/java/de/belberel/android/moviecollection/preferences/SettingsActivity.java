/*
 * Builds one settings screen from four preference XML resources and ties each entry to a static
 * field in AppSettings, so a value takes effect as soon as the user edits it. For most entries a
 * listener is registered and then called once directly with the value stored in the default
 * SharedPreferences, or with a fallback. That first call loads AppSettings and fills in the
 * summary before any user input. Some listeners also clear the movie and series caches or the
 * current medium list. Others switch a dependent preference on or off. The call order in
 * onPostCreate sets the order of the sections on screen.
 */
package de.belberel.android.moviecollection.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.ui.OpenSourcesDialogPreference;
import de.belberel.android.moviecollection.ui.OpenSourcesDialogPreference.Library;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.ReleaseNotesDialog;
import de.belberel.android.prefs.SeekBarDialogPreference;
import de.belberel.android.ui.dialog.PlaceholderTextPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the screen is built with it.
		setTheme(AppSettings.themeId);
		
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Each add* call appends one XML resource to the same screen, so the order of these four
		// calls is the order of the sections.
		addGeneralPreferences();
		addSortPreferences();
		addUiPreferences();
		addInfoPreferences();
	}

	private void addGeneralPreferences() {
		
		addPreferencesFromResource(R.xml.pref_general);
		
		// movies
		final CheckBoxPreference movieDetailsLanguagePref = (CheckBoxPreference) findPreference("movies.details.language_english");
		movieDetailsLanguagePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// When checked, AppSettings.locale is fixed to English; when unchecked, it goes
				// back to the device default. Both the movie and series caches are cleared so
				// entries held from before the switch are not reused.
				final Boolean englishLanguage = (Boolean) newValue;
				AppSettings.locale = (englishLanguage ? Locale.ENGLISH : Locale.getDefault());
				CacheManager.clearMovies();
				CacheManager.clearSeries();
				return true;
			}
		});
		
		
		
		// general
		final CheckBoxPreference reloadMediumDetailsPref = (CheckBoxPreference) findPreference("medium.automatic.details.reload");
		reloadMediumDetailsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Takes effect at once; no summary is set because the checkbox shows its own
				// state.
				AppSettings.reloadMediumDetails = (Boolean) newValue;
				return true;
			}
		});
		
		// default format
		final ListPreference defaultMediaFormat = (ListPreference) findPreference("app.default.media.format");
		// The list is filled at runtime from MediumFormat. NAMES and IDS must line up index by
		// index, because updateSummary uses a value's index to look up the name it shows.
		defaultMediaFormat.setEntries(MediumFormat.NAMES);
		defaultMediaFormat.setEntryValues(MediumFormat.IDS);
		defaultMediaFormat.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// List values arrive as strings, so the id is parsed; a non-numeric value throws
				// NumberFormatException.
				AppSettings.defaultMediaFormat = Integer.parseInt(newValue.toString());
				return updateSummary(preference, newValue);
			}
		});
		
		// Calls the listener once with the stored format, or the BLU_RAY id if none is stored, so
		// AppSettings.defaultMediaFormat and the summary are set up front.
		defaultMediaFormat.getOnPreferenceChangeListener().onPreferenceChange(defaultMediaFormat, PreferenceManager.getDefaultSharedPreferences(defaultMediaFormat.getContext()).getString(defaultMediaFormat.getKey(), String.valueOf(MediumFormat.BLU_RAY.id)));
		
		
		// shake intensity
		final SeekBarDialogPreference shakeIntensity = (SeekBarDialogPreference) findPreference("app.shake.intensity");
		// Keeps the seek bar from going below 1.
		shakeIntensity.setMinValue(1);
		shakeIntensity.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The seek bar supplies an Integer, and the first call below passes getInt's
				// result, so both paths hand over the same type; the summary shows it as text, for
				// example 10 becomes "10".
				Integer value = (Integer) newValue;
				AppSettings.shakeIntensity = value;
				return updateSummary(preference, value);
			}
		});
		
		// First call uses the stored intensity, or 10 when none is stored.
		shakeIntensity.getOnPreferenceChangeListener().onPreferenceChange(shakeIntensity, PreferenceManager.getDefaultSharedPreferences(shakeIntensity.getContext()).getInt(shakeIntensity.getKey(), 10));
		
		// shake random movie
		final CheckBoxPreference shakeRandomMovie = (CheckBoxPreference) findPreference("app.shake.random.movie");
		shakeRandomMovie.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				final Boolean shakeIntensityEnable = (Boolean) newValue;
				// The intensity slider can be used only while the random-movie shake is on.
				shakeIntensity.setEnabled(shakeIntensityEnable);
				AppSettings.shakeRandomMovie = shakeIntensityEnable;

				return true;
			}
		});
		
		// This first call also sets the slider's enabled state, so it must follow the setup of
		// shakeIntensity above; the default is false, which leaves the slider disabled.
		shakeRandomMovie.getOnPreferenceChangeListener().onPreferenceChange(shakeRandomMovie, PreferenceManager.getDefaultSharedPreferences(shakeRandomMovie.getContext()).getBoolean(shakeRandomMovie.getKey(), false));
		
		
		// scanner config
		final ListPreference scannerPreference = (ListPreference) findPreference("app.scanner.library");
		// Entries and values are the same strings, so the summary shows exactly the stored value.
		scannerPreference.setEntries(new String[]{"ZXING", "ZBAR"});
		scannerPreference.setEntryValues(new String[]{"ZXING", "ZBAR"});
		scannerPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only the exact value "ZXING" selects ZXing; every other value turns it off.
				AppSettings.useZxingScanner = "ZXING".equals(newValue.toString());
				
				return updateSummary(preference, newValue);
			}
		});
		scannerPreference.getOnPreferenceChangeListener().onPreferenceChange(scannerPreference, PreferenceManager.getDefaultSharedPreferences(scannerPreference.getContext()).getString(scannerPreference.getKey(), "ZXING"));
		
		
		
	}

	private void addSortPreferences() {
		addPreferencesFromResource(R.xml.pref_sort);

		final EditTextPreference ignoredArticlesPreference = (EditTextPreference) findPreference("sort.ignore.artikel_to_ignore");
		ignoredArticlesPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// buildSearchPattern may throw on text it cannot use. Returning false then makes
				// the framework keep the old value and shows an alert. On success the current
				// medium list is cleared so no list built with the old pattern stays around.
				final String value = (String) newValue;
				try {
					AppSettings.articleToIgnore = AppSettings.buildSearchPattern(value);
					CurrentMediumList.clearMediums();
				} catch (Exception e) {
					Crouton.showText(SettingsActivity.this, "Invalid values.", Style.ALERT);
					return false;
				}

				return updateSummary(preference, newValue);
			}
		});

		// The first call uses the stored text, or the default articles string resource when
		// nothing is stored.
		ignoredArticlesPreference.getOnPreferenceChangeListener().onPreferenceChange(ignoredArticlesPreference,
				PreferenceManager.getDefaultSharedPreferences(ignoredArticlesPreference.getContext()).getString(ignoredArticlesPreference.getKey(), getString(R.string.pref_default_articles_to_ignore)));

		final CheckBoxPreference ignoredArticlePreference = (CheckBoxPreference) findPreference("sort.ignore.artikel");
		ignoredArticlePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final Boolean ignoreArticle = (Boolean) newValue;

				AppSettings.ignoreArticle = ignoreArticle;
				CurrentMediumList.clearMediums();
				// The articles text field can be edited only while ignoring articles is turned on.
				ignoredArticlesPreference.setEnabled(ignoreArticle);

				return true;
			}
		});

		// The first call with the stored flag, default false, sets the text field's initial
		// enabled state and also clears the medium list once.
		ignoredArticlePreference.getOnPreferenceChangeListener().onPreferenceChange(ignoredArticlePreference,
				PreferenceManager.getDefaultSharedPreferences(ignoredArticlePreference.getContext()).getBoolean(ignoredArticlePreference.getKey(), false));
	}

	private void addInfoPreferences() {
		addPreferencesFromResource(R.xml.pref_info);

		// open source libraries
		final OpenSourcesDialogPreference licensePreferences = (OpenSourcesDialogPreference) findPreference("open_source_licenses");
		
		// Each library entry is built from a display name, its file names, and license info. The
		// info is a path under licenses/ for most entries, but for Crouton it is the text returned
		// by getLicenseText.
		final List<Library> libraries = new ArrayList<Library>();
		libraries.add(OpenSourcesDialogPreference.createLibrary("android-support", "android-support-v4.jar", "licenses/android-support-v4.jar.license.txt"));
		libraries.add(OpenSourcesDialogPreference.createLibrary(Crouton.class.getSimpleName(), "crouton-1.8.5.jar", Crouton.getLicenseText()));
		libraries.add(OpenSourcesDialogPreference.createLibrary("jsoup", "jsoup-1.10.2.jar", "licenses/jsoup.txt"));
		libraries.add(OpenSourcesDialogPreference.createLibrary("listviewanimations", "com.haarman.listviewanimations-3.1.jar", "licenses/listviewanimations.txt"));
		libraries.add(OpenSourcesDialogPreference.createLibrary("PhotoView", "photoview-1.2.4.jar", "licenses/photoview.txt"));
		libraries.add(OpenSourcesDialogPreference.createLibrary("Simple XML", "simple-xml-2.7.1.jar", "licenses/simple-xml.txt"));
		libraries.add(OpenSourcesDialogPreference.createLibrary("universal-image-loader", "universal-image-loader-1.9.5.jar", "licenses/universal-image-downloader.txt"));
		libraries.add(OpenSourcesDialogPreference.createLibrary("Zbar", "zbar.jar, libiconv.so, libzbarni.so", "licenses/zbar.txt"));
		libraries.add(OpenSourcesDialogPreference.createLibrary("Zxing", "zxing", "licenses/zxing.txt"));
		licensePreferences.setLibraries(libraries);
		
		// application version
		final Preference versionPreference = findPreference("app_version");
		// The summary shows the version from AppSettings; tapping the entry opens the release
		// notes dialog.
		versionPreference.setSummary(AppSettings.appVersion);

		// release notes
		versionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				ReleaseNotesDialog.showReleaseNotes(SettingsActivity.this);
				return true;
			}
		});
		
	}
	
	private void addUiPreferences() {
		addPreferencesFromResource(R.xml.pref_ui_config);
		

		final Preference appThemePreferenceNew = findPreference("app.theme.new");
		appThemePreferenceNew.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Parsing through toString accepts both the Integer passed by the getInt call
				// below and a String value. The new theme id is used only by activities that call
				// setTheme afterwards, such as a BasePreferenceActivity subclass when it resumes.
				AppSettings.themeId = Integer.parseInt(newValue.toString());
				return updateSummary(preference, newValue);
			}
		});
		
		// If no theme is stored, the first call falls back to the AppThemeDarkCards style id.
		appThemePreferenceNew.getOnPreferenceChangeListener().onPreferenceChange(appThemePreferenceNew, PreferenceManager.getDefaultSharedPreferences(appThemePreferenceNew.getContext()).getInt(appThemePreferenceNew.getKey(), R.style.AppThemeDarkCards));
		
		final Preference toolbarColorPreference = findPreference("toolbar_color");
		toolbarColorPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				return true;
			}
		});
		
		final CheckBoxPreference showBackdropPreference = (CheckBoxPreference) findPreference("backdrop.show");
		showBackdropPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppSettings.showBackdrop = (Boolean) newValue;
				return true;
			}
		});
		
		final PlaceholderTextPreference customRowPreference = (PlaceholderTextPreference) findPreference("list.view.custom.row");
		customRowPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// String.valueOf turns a null value into the text "null" instead of throwing.
				AppSettings.customRow = String.valueOf(newValue);
				
				// The summary shows the row template only when "list.view.show.custom.row" is
				// currently true; otherwise it shows the disabled string.
				boolean active = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean("list.view.show.custom.row", false);
				
				
				Log.i("SettingsActivity", "onPreferenceChange: " + newValue + " active=" + active);
				preference.setSummary(active ? AppSettings.customRow : getString(R.string.disabled));
				
				return true;
			}
		});
		
		
		// First call with the stored template, or an empty string when none is stored.
		customRowPreference.getOnPreferenceChangeListener().onPreferenceChange(customRowPreference, PreferenceManager.getDefaultSharedPreferences(customRowPreference.getContext()).getString(customRowPreference.getKey(), ""));
		
		final CheckBoxPreference listViewCompactMode = (CheckBoxPreference) findPreference("list.view.useCompact");
		listViewCompactMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppSettings.useCompactList = (Boolean) newValue;
				
				return true;
			}
		});
		
		// First call with the stored compact flag, default false.
		listViewCompactMode.getOnPreferenceChangeListener().onPreferenceChange(listViewCompactMode, PreferenceManager.getDefaultSharedPreferences(listViewCompactMode.getContext()).getBoolean(listViewCompactMode.getKey(), false));
		
		final Preference coverSizeDividerPreference = findPreference("list.view.cover.size.divider");
		coverSizeDividerPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The value must be a numeric string; an empty string makes parseDouble throw
				// NumberFormatException.
				AppSettings.coverSizeDivider = Double.parseDouble(newValue.toString());
				return updateSummary(preference, newValue);
			}
		});
		
		coverSizeDividerPreference.getOnPreferenceChangeListener().onPreferenceChange(coverSizeDividerPreference, PreferenceManager.getDefaultSharedPreferences(coverSizeDividerPreference.getContext()).getString(coverSizeDividerPreference.getKey(), ""));
		
		
		final Preference gridColumnsPortraitPref = findPreference("grid_view_columns_portrait");
		gridColumnsPortraitPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Column counts arrive as strings and are parsed to int; if no value is stored,
				// the first calls below use "3" for portrait and "5" for landscape.
				AppSettings.gridColumnsPortrait = Integer.parseInt(newValue.toString());
				return updateSummary(preference, newValue);
			}
		});
		
		gridColumnsPortraitPref.getOnPreferenceChangeListener().onPreferenceChange(gridColumnsPortraitPref, PreferenceManager.getDefaultSharedPreferences(gridColumnsPortraitPref.getContext()).getString(gridColumnsPortraitPref.getKey(), "3"));
		

		final Preference gridColumnsLandscapePref = findPreference("grid_view_columns_landscape");
		gridColumnsLandscapePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppSettings.gridColumnsLandscape = Integer.parseInt(newValue.toString());
				return updateSummary(preference, newValue);
			}
		});
		
		gridColumnsLandscapePref.getOnPreferenceChangeListener().onPreferenceChange(gridColumnsLandscapePref, PreferenceManager.getDefaultSharedPreferences(gridColumnsLandscapePref.getContext()).getString(gridColumnsLandscapePref.getKey(), "5"));
		
		final Preference viewPagerTransformepPref = findPreference("app.viewpager.transformer");
		viewPagerTransformepPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stored as the raw string, with no parsing or checking.
				AppSettings.viewPagerTransformer = newValue.toString();
				return updateSummary(preference, newValue);
			}
		});
		
		viewPagerTransformepPref.getOnPreferenceChangeListener().onPreferenceChange(viewPagerTransformepPref, PreferenceManager.getDefaultSharedPreferences(viewPagerTransformepPref.getContext()).getString(viewPagerTransformepPref.getKey(), ""));
		
		final Preference textSizeMultiplicator = findPreference("app.text.size.multiplicator");
		textSizeMultiplicator.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Parsed as a float, so "1.25" becomes 1.25f; the fallback "1.0" keeps text at its
				// normal size.
				AppSettings.textSizeMultiplier = Float.parseFloat(newValue.toString());
				return updateSummary(preference, newValue);
			}
		});
		
		textSizeMultiplicator.getOnPreferenceChangeListener().onPreferenceChange(textSizeMultiplicator, PreferenceManager.getDefaultSharedPreferences(textSizeMultiplicator.getContext()).getString(textSizeMultiplicator.getKey(), "1.0"));
		
		final CheckBoxPreference movieDetailsLanguagePref = (CheckBoxPreference) findPreference("movies.details.language_english");
		movieDetailsLanguagePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				final Boolean englishLanguage = (Boolean) newValue;
				AppSettings.locale = (englishLanguage ? Locale.ENGLISH : Locale.getDefault());
				CacheManager.clearMovies();
				CacheManager.clearSeries();
				return true;
			}
		});
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only logs the key and the preferences object; values are applied by the listeners on
		// each preference.
		Log.d("SettingsActivity", "onSharedPreferenceChanged key=" + key + " sharedPrefernces=" + sharedPreferences);

	}

	/** Helper method to make updating summaries easier. */
	public static boolean updateSummary(final Preference preference, final Object newValue) {
		// Same logic as BasePreferenceActivity.updateSummary. This class extends
		// PreferenceActivity rather than that base, so its listeners call this copy.
		final String stringValue = newValue.toString();

		if (preference instanceof ListPreference) {
			final ListPreference listPreference = (ListPreference) preference;

			// get summary from preference list, based on index
			final int index = listPreference.findIndexOfValue(stringValue);
			preference.setSummary((index >= 0 ? listPreference.getEntries()[index] : null));
		} else {
			

			// set new value as summary
			preference.setSummary(stringValue);
		}

		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports the start of visible time to the analytics tracker; onStop reports its end.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
