/*
 * Shows one preference fragment, supplied by a subclass, inside a toolbar layout. The app-wide
 * theme from AppSettings is applied before any view is built. The theme id used at creation is
 * kept in currentTheme. When onResume sees that AppSettings.themeId has changed, it relaunches the
 * same concrete class so the new theme is used. The up button acts as back, and updateSummary is a
 * shared helper that change listeners return through. onStart and onStop report visible time to
 * the analytics tracker.
 */
package de.belberel.android.moviecollection.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.util.AppSettings;

public abstract class BasePreferenceActivity extends AppCompatActivity {
	
	protected Toolbar toolbar;
	
	/**
	 * Theme id applied in onCreate; onResume compares it with AppSettings.themeId to spot a change
	 * made while this screen was in the background.
	 */
	protected int currentTheme = 0;

	/**
	 * Subclasses return a new fragment instance; onCreate calls this only when content_frame is
	 * still empty.
	 */
	abstract PreferenceFragment createFragment();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before super.onCreate and setContentView, or the inflated views
		// would not use the chosen theme.
		setTheme(AppSettings.themeId);
		currentTheme = AppSettings.themeId;
		Log.e("TAG", "onCreate: currentTheme=" + currentTheme);
		
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.preference_activity_layout);
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setElevation(10);
		
		// After a configuration change the fragment manager has already restored the earlier
		// fragment into content_frame, so this check keeps a second copy from being added.
		if(getFragmentManager().findFragmentById(R.id.content_frame) == null) 
			getFragmentManager().beginTransaction().replace(R.id.content_frame, createFragment()).commit();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The home arrow enabled in onCreate is handled exactly like the back key.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads settings so themeId includes any change saved by another screen.
		AppSettings.loadSettings(this);
		
		// restart to apply a theme changed in the meantime
		if(currentTheme != AppSettings.themeId) {
			Log.e("TAG", "theme is not equal -> restart activity");
			// Finishes and then starts a fresh instance of getClass(), the concrete subclass, so
			// onCreate runs again and applies the new theme.
			finish();
			startActivity(new Intent(this, getClass()));
		}
	}
	
	/** Helper method to make updating summaries easier. */
	public static boolean updateSummary(final Preference preference, final Object newValue) {
		// For a ListPreference the summary is the display entry at the index of the matching
		// value. For example, value "2" stored at index 1 shows entries[1], and a value that is
		// not in the list gives a null summary. Any other preference shows newValue.toString().
		// newValue must not be null. The method always returns true, so listeners can return its
		// result to accept the change.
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
		// Paired with activityStop in onStop, so each span while the screen is visible is reported
		// as one start and one stop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
