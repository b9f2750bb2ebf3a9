/*
 * Base activity that applies the saved theme, keeps a single progress dialog, shows Crouton
 * messages and sets up the app bar toolbar with an Up button that finishes the activity. onCreate
 * loads the settings and sets the theme before super.onCreate, then gets the shared image loader.
 * onDestroy drops the loader and dismisses the dialog, and onStop cancels pending Croutons.
 * Subclasses call setupToolbar or initToolbar after their layout is set, because both the toolbar
 * and the Crouton anchor are found by view id. The database and the TMDB client are reached
 * through static accessors on MCContext.
 */
package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.net.tmdb.TmdbClient;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.ImageLoaderHelper;

public class BaseMovieActivity extends AppCompatActivity {

	/**
	 * Holds at most one dialog at a time; showProgress replaces it and onDestroy clears it.
	 */
	private ProgressDialog progressDialog = null;

	protected ImageLoader imageLoader;
	protected Toolbar toolbar;
	protected ViewGroup croutonAnchor;

	/**
	 * With an anchor, which setupToolbar or setCroutonAnchor sets, the message is placed inside
	 * that view group; without one, Crouton uses its default placement in the activity.
	 */
	public void showCrouton(int textId, Style style) {
		if (croutonAnchor != null) {
			de.keyboardsurfer.android.widget.crouton.Crouton.makeText(this, textId, style, croutonAnchor).show();
		} else {
			de.keyboardsurfer.android.widget.crouton.Crouton.makeText(this, textId, style).show();
		}
	}

	public void setCroutonAnchor(ViewGroup croutonAnchor) {
		this.croutonAnchor = croutonAnchor;
	}

	/**
	 * Any dialog still showing is dismissed before a new one is created, so only one spinner is on
	 * screen. The cancelable flag sets both the back key and outside touch, and a null title
	 * leaves the dialog without a title.
	 */
	synchronized void showProgress(String message, String title, boolean cancelable) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(cancelable);
		progressDialog.setCancelable(cancelable);

		if (title != null) {
			progressDialog.setTitle(title);
		}

		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	public void showProgressMessage(String message, boolean cancelable) {
		showProgress(message, null, cancelable);
	}

	@SuppressLint("NewApi")
	protected Toolbar setupToolbar(boolean keepAppBarElevation) {
		toolbar = (Toolbar) findViewById(R.id.app_bar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setElevation(10);

		croutonAnchor = (ViewGroup) findViewById(R.id.croutonAnchor);
		if (!keepAppBarElevation && Build.VERSION.SDK_INT >= 21) {
			View appBarLayout = findViewById(R.id.app_bar_layout);
			if (appBarLayout != null) appBarLayout.setElevation(0);
		}
		return toolbar;
	}

	public void dismissProgress() {
		// Dismissing a dialog whose window is no longer attached can throw
		// IllegalArgumentException; it is ignored here.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException ex) {
			// NOP
		}
	}

	@SuppressLint("NewApi")
	protected void applyTransparentStatusBar() {
		// apply KitKat status bar transparent
		if (Build.VERSION.SDK_INT >= 19) {
			// API 19 and above get a translucent status bar, and API 21 and above also get a fully
			// transparent status bar colour.
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		// apply L status bar transparent
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
		}
	}

	protected Toolbar initToolbar() {
		return setupToolbar(true);
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public MovieCollectionOpenHelper getMovieStore() {
		return MCContext.getDatabase();
	}

	public TmdbClient getImageUrlProvider() {
		return MCContext.getMediaRepository();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// load settings
		AppSettings.loadSettings(this);
		// The theme must be set before super.onCreate so the views that get inflated use it.
		setTheme(AppSettings.themeId);

		super.onCreate(savedInstanceState);

		// init ImageLoader instance
		imageLoader = ImageLoaderHelper.getImageLoader(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// release resources
		this.imageLoader = null;
		// Dismissed before the reference is dropped so the dialog does not stay attached to the
		// destroyed window.
		dismissProgress();
		progressDialog = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up simply closes this activity and returns to the one below it on the back
				// stack.
				finish();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setTheme here only affects views that are inflated after this point.
		setTheme(AppSettings.themeId);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels queued messages so they are not shown after the activity leaves the screen.
		de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
	}
}
