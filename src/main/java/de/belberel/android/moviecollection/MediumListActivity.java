/*
 * Shows the user's collection of movies or series, or a public list, and lets the user filter,
 * sort, search, scan barcodes and import shared IMDb links. Entries live in the process-wide
 * CurrentMediumList singleton. reloadMediums fills it from the database on a background thread, or
 * starts a network load for public lists, and then refreshView and updateTitle redraw the pager,
 * intro overlay and toolbar. Filter menus build a FilterBuilder that applyFilter hands to the
 * singleton. Scan results come back through onActivityResult to handleScanResult, which first
 * looks in the local database and then searches online. Settings are read from static AppSettings
 * fields, so onCreate must load them before the theme is set, and onResume restarts the activity
 * when the theme or a reload request changes.
 */
package de.belberel.android.moviecollection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.network.NetworkUtils;
import de.belberel.android.moviecollection.activities.FoundEntitiesListActivity;
import de.belberel.android.moviecollection.activities.FoundMoviesInDBActivity;
import de.belberel.android.moviecollection.activities.ScanCodeActivity;
import de.belberel.android.moviecollection.activities.ShowMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.ShowPublicMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.ShowSeriesDetailsActivity;
import de.belberel.android.moviecollection.activities.listeners.RestoreDeletedClickListener;
import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.EanCodeMapping;
import de.belberel.android.moviecollection.app.ListCategory;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.dao.TagDao;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.filter.FilterBuilder;
import de.belberel.android.moviecollection.fragments.NavigationDrawerFragment;
import de.belberel.android.moviecollection.net.tmdb.model.MovieResultList;
import de.belberel.android.moviecollection.sorting.ComparatorRegistry;
import de.belberel.android.moviecollection.tasks.EanCodeResolverTask;
import de.belberel.android.moviecollection.tasks.LoadPublicListTask;
import de.belberel.android.moviecollection.tasks.SearchEntityByImdbIdTask;
import de.belberel.android.moviecollection.tasks.SearchEntityByTitleTask;
import de.belberel.android.moviecollection.tasks.SearchProductByEanCodeTask;
import de.belberel.android.moviecollection.tasks.TaskRegistry;
import de.belberel.android.moviecollection.ui.dialogs.AddMediumDialog;
import de.belberel.android.moviecollection.ui.dialogs.ArrayListDialog;
import de.belberel.android.moviecollection.ui.dialogs.FilterCreatorDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.ReleaseNotesDialog;
import de.belberel.android.moviecollection.util.Threshold;
import de.belberel.android.shake.ShakeDetector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An activity representing a list of Movies.
 */
@SuppressLint("ShowToast")
public class MediumListActivity extends AppCompatActivity {

	private static final String TAG = "MediumListActivity";

	/**
	 * Finds an IMDb title id anywhere in shared text. Group 1 captures two characters from the
	 * class [t|T] followed by 5 to 10 digits, and a slash must follow. For example
	 * ".../title/tt1234567/" yields "tt1234567", while a link without the trailing slash does not
	 * match.
	 */
	private static final Pattern IMDB_TITLE_PATTERN = Pattern.compile(".*title/([t|T]{2}\\d{5,10})/");

	/**
	 * Drives the intro overlay steps. The same instance is passed to the view pager and the
	 * navigation drawer in onCreate, so all three work on one step counter.
	 */
	private IntroOverlay overlayController;

	/**
	 * Pages the entry fragments. refreshView redraws it, and onSaveInstanceState stores its state.
	 */
	private MediumListViewPager fastScroller;

	/**
	 * Both are created in onCreateOptionsMenu and stay null until the menu exists, so openList and
	 * openPublicList check searchListener before clearing the search.
	 */
	private SearchView searchView;
	private LocalSearchHandler searchListener;

	private ViewGroup croutonContainer;

	/**
	 * Set in onCreateOptionsMenu. Calls to onPrepareOptionsMenu made before that receive null, and
	 * the null check there makes them do nothing.
	 */
	private Menu optionsMenu;
	/**
	 * At most one progress dialog is kept; showProgress dismisses a showing one before creating
	 * the next.
	 */
	private ProgressDialog progressDialog;
	private SensorManager sensorManager;
	/**
	 * Registered in onResume only when the shake setting is on, and unregistered in onPause, so
	 * shakes are never handled while the activity is paused.
	 */
	private ShakeDetector shakeListener;

	/**
	 * Process-wide singleton holding the open list, its entries, filter and sorter; other screens
	 * and tasks read and change the same instance.
	 */
	private CurrentMediumList mediaList = CurrentMediumList.getInstance();
	/**
	 * Distinct genre names of the loaded entries. It is only changed inside runOnUiThread blocks
	 * in loadGenres, which keeps it away from the background loader threads.
	 */
	private final List<String> genres = new ArrayList<String>();

	/**
	 * Guards LoadPublicListTask: refreshPublicList starts a load only when it can flip this from
	 * false to true. The task's showList callback stores its argument, so a true argument keeps
	 * further loads blocked until openPublicList resets the flag.
	 */
	private final AtomicBoolean cancelRunningTasks = new AtomicBoolean(false);
	/**
	 * One task of each kind is kept; starting a new one cancels the previous one first.
	 */
	private SearchEntityByTitleTask searchTask = null;
	private SearchEntityByImdbIdTask imdbIdTask = null;
	private SearchProductByEanCodeTask eanTask = null;

	private NavigationDrawerFragment navigationDrawer;
	private Toolbar toolbar;
	private CoordinatorLayout coordinatorLayout;
	private FloatingActionButton fab;

	/**
	 * Theme applied in onCreate; onResume restarts the activity when AppSettings.themeId no longer
	 * matches it.
	 */
	private int currentThemeId = 0;

	private boolean hasRealConnection = false;
	/**
	 * Overlay step remembered across pause or recreation; refreshView restores it once and then
	 * clears it.
	 */
	private Integer overlayStep = null;
	/**
	 * Cached theme filter colour; -1 marks it as not yet resolved, and any value at or below zero
	 * makes getFilterColor resolve it again.
	 */
	private int filterColor = -1;

	/**
	 * Time of the last back press that only showed the leave hint; see onBackPressed.
	 */
	private long lastBackPressTime = 0;

	/**
	 * Runs on the background thread started by reloadMediums. It picks the movie or series DAO by
	 * the list type and stores the result in the singleton. The result is wrapped in a new
	 * ArrayList so the singleton holds a list it can change, which removeMediums relies on through
	 * removeAll.
	 */
	private void loadMediums() {
		long start = System.currentTimeMillis();

		try {
			if (mediaList.isMovieList()) {
				List<Medium> mediums = new ArrayList<Medium>(MCContext.getDatabase().getMovieDao().getMovies(mediaList.getCurrentList()));
				mediaList.setMediums(mediums);
			} else {
				List<Medium> mediums = new ArrayList<Medium>(MCContext.getDatabase().getSeriesDao().getAllSeries(mediaList.getCurrentList()));
				mediaList.setMediums(mediums);
			}
		} catch (final Exception e1) {
			Log.e(TAG, "error during loading mediums", e1);
			// On any failure the singleton gets an empty list rather than keeping the previous
			// list's entries, so later code never sees stale or null data.
			mediaList.setMediums(new ArrayList<Medium>());

			// The false flag reports the exception to analytics as non-fatal.
			EasyTracker.getInstance(this).send(MapBuilder.createException(
					new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(),
							e1), (Boolean) false).build());
		}

		if (Threshold.reachesLimit(Log.VERBOSE)) {
			Log.v(TAG, "loadMediums load and sort time=" + (System.currentTimeMillis() - start) + "ms");
		}
	}

	private boolean isOnline() {
		return NetworkUtils.isWifiConnected(this) || NetworkUtils.isMobileConnected(this);
	}

	/**
	 * Wraps the subtitle in an HTML font tag coloured with the theme's filter colour and appends
	 * the filter's string form. For example, label "12 entries" becomes <font color="N">12 entries
	 * (F)</font>, where N is the colour as a decimal int and F is mediaList.getFilter().
	 */
	private Spanned formatLabel(final String label) {
		String result = "<font color=\"" + getFilterColor() + "\">" + label + " (" + mediaList.getFilter() + ")</font>";
		return Html.fromHtml(result);
	}

	/**
	 * Adapter for popup menus: a click applies the captured filter, and returning true marks the
	 * click as consumed.
	 */
	private MenuItem.OnMenuItemClickListener createFilterListener(final FilterBuilder filter) {
		return new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				applyFilter(filter);
				return true;
			}
		};
	}

	/**
	 * Adapter for the fallback ArrayListDialog. The action carries its label only through
	 * toString, so the label passed in must be the text meant for the item.
	 */
	private ArrayListDialog.ListItemAction createFilterAction(final String label, final FilterBuilder filter) {
		return new ArrayListDialog.ListItemAction() {
			@Override
			public void execute() {
				applyFilter(filter);
			}

			@Override
			public String toString() {
				return label;
			}
		};
	}

	/**
	 * Called from onResume with the activity's intent. Only ACTION_SEND with type text/plain is
	 * handled; the shared text is searched for an IMDb title id, and a lookup starts when online
	 * and a list is open. A null text makes the matcher throw, and that exception is caught and
	 * logged like any other.
	 */
	private void handleSendIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String type = intent.getType();

			if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
				final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				Log.d(TAG, "received intent to import " + sharedText);

				try {
					Matcher matcher = IMDB_TITLE_PATTERN.matcher(sharedText);
					if (matcher.find()) {
						final String imdbId = matcher.group(1);
						Log.d(TAG, "found IMDB ID:" + imdbId);

						if (isOnline()) {
							// A pending lookup from an earlier share is cancelled so that only the
							// newest id is imported.
							if (imdbIdTask != null) {
								imdbIdTask.cancel(true);
							}

							// The lookup adds to the open list, so nothing starts while no list is
							// open.
							if (mediaList.getCurrentList() != null) {
								imdbIdTask = new SearchEntityByImdbIdTask(this);
								imdbIdTask.execute(imdbId);
							}
						} else {
							showCrouton(R.string.toast_no_internet_connection, Style.ALERT);
						}
					} else {
						showCrouton(R.string.toast_no_external_id_found_to_import, Style.ALERT);
					}
				} catch (Exception e1) {
					Log.w(TAG, "Error occurred", e1);
				}
			}

			// Clearing the intent stops the next onResume from importing the same shared text
			// again. It runs for every non-null intent, not only for shares.
			setIntent(null);
		}
	}

	/**
	 * Resolves a scanned code in two stages. EanCodeResolverTask first looks the code up in local
	 * mappings. If nothing is found, SearchProductByEanCodeTask searches online. One mapping opens
	 * the public details screen directly; several mappings open a chooser under request code 3.
	 */
	private void handleScanResult(final String code, final BarcodeFormat barcodeFormat) {
		Log.i(TAG, "Received scan result. code=" + code + "  format=" + barcodeFormat);

		EanCodeResolverTask task = new EanCodeResolverTask(this, code) {
			@Override
			public void onCodeResolved(final List<EanCodeMapping> resultList) {
				if (resultList == null || resultList.isEmpty()) {
					if (eanTask != null) {
						eanTask.cancel(true);
					}

					eanTask = new SearchProductByEanCodeTask(MediumListActivity.this,
							barcodeFormat, code);
					// The registry names must match those attached in onCreate and detached in
					// onDestroy, so a running task can reach the current activity instance.
					TaskRegistry.getInstance().register("SearchProductByEanCode", eanTask);
					eanTask.execute(code);
				} else {
					MediumListActivity.this.refreshOptionsMenu();

					if (resultList.size() == 1) {
						Intent intent = new Intent(MediumListActivity.this, ShowPublicMovieDetailsActivity.class);
						intent.putExtra("show_movie", resultList.get(0).getMovie());
						startActivity(intent);
					} else {
						Intent intent = new Intent(MediumListActivity.this, FoundMoviesInDBActivity.class);
						// The mapping list goes into the intent as a Serializable extra, so its
						// runtime type must be serializable.
						intent.putExtra("found_movies", (Serializable) resultList);
						startActivityForResult(intent, 3);
					}
				}
			}
		};

		TaskRegistry.getInstance().register("DbEanCodeResolverTask", task);
		task.execute(code);
	}

	/**
	 * The order matters: the singleton gets the filter first, so the menu icon tint, the subtitle
	 * count and the pager all reflect the new filter. An empty builder, as used by the reset item,
	 * clears the filter.
	 */
	private void applyFilter(final FilterBuilder filterBuilder) {
		mediaList.applyFilter(filterBuilder);
		onPrepareOptionsMenu(optionsMenu);
		updateTitle();
		refreshView();
	}

	/**
	 * Resolves R.attr.filterColor from the current theme on first use; with resolveRefs true,
	 * typedValue.data holds the final ARGB colour int.
	 */
	private int getFilterColor() {
		if (filterColor <= 0) {
			TypedValue typedValue = new TypedValue();
			Theme theme = getTheme();
			theme.resolveAttribute(R.attr.filterColor, typedValue, true);
			filterColor = typedValue.data;
		}
		return filterColor;
	}

	/**
	 * Shows an alert when offline. It returns true only while AppSettings.installationIdCreated is
	 * set: the flag stays set when offline and is cleared when online, and the overlay moves to
	 * step 1. For example, with the flag set and a connection available, it returns true once and
	 * then false on later calls. onResume then opens the now-playing public list.
	 */
	private boolean handleNoInternet() {
		boolean result = false;

		boolean online = isOnline();
		if (!online) {
			showCrouton(R.string.toast_no_internet_connection, Style.ALERT);
		}

		if (AppSettings.installationIdCreated) {
			AppSettings.installationIdCreated = !online;
			result = true;
			overlayController.setStep(1);
		}

		return result;
	}

	/**
	 * Icon from the theme attribute for an unfiltered list. The TypedArray is recycled after
	 * reading, and tint mode DST keeps the destination, so any tint leaves the icon unchanged.
	 */
	private Drawable getFilterIconDefault() {
		int[] attrs = {R.attr.iconActionBarFilter};
		TypedArray ta = getTheme().obtainStyledAttributes(attrs);
		Drawable d = DrawableCompat.wrap(ta.getDrawable(0));
		ta.recycle();
		DrawableCompat.setTintMode(d, PorterDuff.Mode.DST);

		return d;
	}

	/**
	 * Filter icon with SRC_ATOP tinting, so the theme filter colour paints only the icon's opaque
	 * pixels; onPrepareOptionsMenu uses it while a filter is active.
	 */
	private Drawable getFilterIconTinted() {
		Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_filter_list_white_24dp));
		DrawableCompat.setTintMode(d, PorterDuff.Mode.SRC_ATOP);
		DrawableCompat.setTint(d, getFilterColor());

		return d;
	}

	/**
	 * Offers one entry per known genre as a popup anchored to the filter action. Any Throwable
	 * while building or showing the popup is reported to Crashlytics, and the same choices are
	 * shown in an ArrayListDialog instead.
	 */
	private void showGenreFilterMenu() {
		final View button = findViewById(R.id.action_filter_movies);

		try {
			PopupMenu popupMenu = new PopupMenu(this, button);

			for (int i = 0; i < genres.size(); i++) {
				String genre = genres.get(i);
				// The genre's index serves as both item id and order, keeping the sorted order of
				// genres.
				MenuItem menuItem = popupMenu.getMenu().add(R.id.menu_group_genre_filter, i, i, genre);
				// The filter uses the item's title, which equals the genre string added just
				// above.
				menuItem.setOnMenuItemClickListener(createFilterListener(FilterBuilder
						.builder().byGenre(menuItem.getTitle().toString())));
			}

			popupMenu.show();
		} catch (Throwable t) {
			Crashlytics.logException(t);

			ArrayListDialog dialog = new ArrayListDialog(this);

			for (int i = 0; i < genres.size(); i++) {
				String genre = genres.get(i);
				dialog.addItem(createFilterAction(genre, FilterBuilder.builder().byGenre(genre)));
			}

			dialog.show();
		}
	}

	/**
	 * Same popup-with-dialog-fallback pattern as the genre menu, with one entry per medium format.
	 * The dialog path excludes OTHER as well.
	 */
	private void showMediaFilterMenu() {
		final View button = findViewById(R.id.action_filter_movies);

		try {
			PopupMenu popupMenu = new PopupMenu(this, button);

			for (MediumFormat format : MediumFormat.values()) {
				// OTHER is never offered as a format filter; items are ordered by format id, through
				// its bit's position, as a menu order must stay below 0x10000.
				if (format != MediumFormat.OTHER) {
					MenuItem menuItem = popupMenu.getMenu().add(R.id.menu_group_media_filter, 0,
							Integer.numberOfTrailingZeros(format.id), format.name);
					menuItem.setOnMenuItemClickListener(createFilterListener(FilterBuilder.builder().byFormat(format.id)));
				}
			}

			popupMenu.show();
		} catch (Throwable t) {
			Crashlytics.logException(t);

			ArrayListDialog dialog = new ArrayListDialog(this);

			for (MediumFormat format : MediumFormat.values()) {
				if (format != MediumFormat.OTHER) {
					dialog.addItem(createFilterAction(format.name, FilterBuilder.builder().byFormat(format.id)));
				}
			}

			dialog.show();
		}
	}

	/**
	 * Tags come from CacheManager's set. When that set is empty, all tags are loaded from the DAO
	 * into the same set before sorting by Tag's natural order.
	 */
	private void showTagFilterMenu() {
		final View button = findViewById(R.id.action_filter_movies);

		TagDao dao = MCContext.getDatabase().getTagDao();
		Set<Tag> tags = CacheManager.getTags();
		if (tags.isEmpty()) {
			tags.addAll(dao.getAll());
		}

		List<Tag> sorted = new ArrayList<Tag>(tags);
		Collections.sort(sorted);

		try {
			PopupMenu popupMenu = new PopupMenu(this, button);

			int counter = 0;
			for (Tag tag : sorted) {
				// The counter is used as the item order, so the popup shows the tags in sorted
				// order.
				MenuItem menuItem = popupMenu.getMenu().add(R.id.menu_group_tag_filter, 0, counter, tag.getName());
				menuItem.setOnMenuItemClickListener(createFilterListener(FilterBuilder.builder().byTag(tag)));
				counter++;
			}

			popupMenu.show();
		} catch (Throwable t) {
			Crashlytics.logException(t);

			ArrayListDialog dialog = new ArrayListDialog(this);

			for (Tag tag : sorted) {
				dialog.addItem(createFilterAction(tag.getName(), FilterBuilder.builder().byTag(tag)));
			}

			dialog.show();
		}
	}

	/**
	 * Fixed filters for lent, seen, 3D and HD. All popup items share order 1, so they appear in
	 * the order they are added. The dialog fallback lists them in the same order.
	 */
	private void showOtherFiltersMenu() {
		final View button = findViewById(R.id.action_filter_movies);

		try {
			PopupMenu popupMenu = new PopupMenu(this, button);

			popupMenu.getMenu()
					.add(Menu.NONE, 0, 1, getString(R.string.borrowed))
					.setOnMenuItemClickListener(createFilterListener(FilterBuilder.builder().byLent(true)));
			popupMenu.getMenu()
					.add(Menu.NONE, 0, 1, getString(R.string.not_borrowed))
					.setOnMenuItemClickListener(createFilterListener(FilterBuilder.builder().byLent(false)));

			popupMenu.getMenu()
					.add(Menu.NONE, 0, 1, getString(R.string.last_seen))
					.setOnMenuItemClickListener(createFilterListener(FilterBuilder.builder().bySeen(true)));
			popupMenu.getMenu()
					.add(Menu.NONE, 0, 1, getString(R.string.not_seen))
					.setOnMenuItemClickListener(createFilterListener(FilterBuilder.builder().bySeen(false)));

			popupMenu.getMenu()
					.add(Menu.NONE, 0, 1, getString(R.string.filter_is_3d))
					.setOnMenuItemClickListener(createFilterListener(FilterBuilder.builder().with3D()));
			popupMenu.getMenu()
					.add(Menu.NONE, 0, 1, getString(R.string.filter_is_hd))
					.setOnMenuItemClickListener(createFilterListener(FilterBuilder.builder().byHd()));

			popupMenu.show();
		} catch (Throwable t) {
			Crashlytics.logException(t);

			ArrayListDialog dialog = new ArrayListDialog(this);
			dialog.addItem(createFilterAction(getString(R.string.borrowed), FilterBuilder.builder().byLent(true)));
			dialog.addItem(createFilterAction(getString(R.string.not_borrowed), FilterBuilder.builder().byLent(false)));
			dialog.addItem(createFilterAction(getString(R.string.last_seen), FilterBuilder.builder().bySeen(true)));
			dialog.addItem(createFilterAction(getString(R.string.not_seen), FilterBuilder.builder().bySeen(false)));
			dialog.addItem(createFilterAction(getString(R.string.filter_is_3d), FilterBuilder.builder().with3D()));
			dialog.addItem(createFilterAction(getString(R.string.filter_is_hd), FilterBuilder.builder().byHd()));
			dialog.show();
		}
	}

	/**
	 * Passes the collected genres to the filter creator. A null or empty result is ignored, so
	 * cancelling the dialog keeps the current filter.
	 */
	private void showExtendedFilterMenu() {
		new FilterCreatorDialog(this, genres) {
			@Override
			public void onFilterDefined(FilterBuilder filterBuilder) {
				if (filterBuilder != null && !filterBuilder.isEmpty()) {
					applyFilter(filterBuilder);
				}
			}
		}.show();
	}

	/**
	 * Cancels the title search and the EAN product search if they exist and are not cancelled
	 * already; cancel(true) also interrupts a running background thread. Called when the progress
	 * dialog is cancelled and from onDestroy.
	 */
	private void cancelRunningTasks() {
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);
		}

		if (eanTask != null && !eanTask.isCancelled()) {
			eanTask.cancel(true);
		}
	}

	/**
	 * Asks for confirmation, then deletes every entry of the open list's table, reloads, and
	 * offers an undo for six seconds.
	 */
	private void confirmClearList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_caution);
		builder.setMessage(R.string.dialog_clear_list_are_you_sure);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface arg0, final int arg1) {
				// The list reference is taken before reloadMediums puts a new list into the
				// singleton, so the undo listener still holds the deleted entries.
				List<Medium> mediums = CurrentMediumList.getInstance().getMediums();
				MCContext.getDatabase().getMovieDao().deleteAllMovies(mediaList.getTableName());
				reloadMediums();
				updateDrawerCounts();
				Snackbar
						.make(coordinatorLayout, getString(R.string.deleted, mediums.size()),
								6000).setActionTextColor(getResources().getColor(R.color.red))
						.setAction(R.string.undo, new RestoreDeletedClickListener(MediumListActivity.this,
								mediaList.getCurrentList(), mediums)).setDuration(6000).show();
			}
		});
		builder.show();
	}

	/**
	 * Public lists redraw the current, usually empty, entries and start a network load; the FAB is
	 * hidden for them. Private lists show a progress dialog, load entries and genres off the UI
	 * thread, and redraw the title and view in onPostExecute before dismissing the dialog.
	 */
	private void reloadMediums() {
		if (mediaList.isPublicList()) {
			refreshView();
			refreshPublicList();
			fab.setVisibility(View.GONE);
		} else {

			showProgress(null, getString(R.string.loading));
			fab.setVisibility(AppSettings.useFloatingActionButton ? View.VISIBLE : View.GONE);

			// The dummy argument only satisfies execute's varargs; doInBackground ignores it.
			new AsyncTask<Object, Integer, Object>() {
				protected Object doInBackground(final Object... arguments) {
					loadMediums();
					loadGenres();
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					updateTitle();
					refreshView();
					dismissProgress();
				}
			}.execute(new Object());
		}

		// This has no effect for public lists, because updateFabVisibility itself skips them.
		updateFabVisibility(true);
	}

	/**
	 * Rebuilds only the genre list, on a background-priority thread, when entries are already
	 * loaded but genres are missing.
	 */
	private void reloadGenres() {
		new AsyncTask<Object, Integer, Object>() {
			protected Object doInBackground(final Object... arguments) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				loadGenres();
				return null;
			}
		}.execute(new Object());
	}

	/**
	 * The add dialog either starts a barcode scan or a title search; search category 1 is passed
	 * through to SearchEntityByTitleTask.
	 */
	private void startAddMovie() {
		new AddMediumDialog(this) {
			@Override
			public void onScan() {
				startBarcodeScan();
			}

			@Override
			public void onSearch(String searchTerm, String searchRegion) {
				searchByTitle(searchTerm, searchRegion, 1);
			}
		}.show();
	}

	/**
	 * With the ZXing setting, IntentIntegrator starts an external scanner whose result returns
	 * under IntentIntegrator.REQUEST_CODE. Otherwise the built-in scanner needs the camera
	 * permission; without it, the request result (code 5) starts the scan in
	 * onRequestPermissionsResult.
	 */
	private void startBarcodeScan() {
		if (AppSettings.useZxingScanner) {
			new IntentIntegrator(this).initiateScan();
		} else {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestCameraPermission();
			} else {
				startScanActivity();
			}
		}
	}

	private void startScanActivity() {
		final Intent intent = new Intent(this, ScanCodeActivity.class);
		// Request code 2 routes the scanner's result to the SCAN_RESULT branch of
		// onActivityResult.
		startActivityForResult(intent, 2);
	}

	/**
	 * When Android says a rationale should be shown, an indefinite snackbar explains the need and
	 * requests the permission only after OK is tapped; otherwise the request is made at once. Code
	 * 5 marks camera requests.
	 */
	private void requestCameraPermission() {
		final String permission = Manifest.permission.CAMERA;
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			Snackbar.make(coordinatorLayout, R.string.toast_need_camera_permissions, Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.ok, new View.OnClickListener() {
						public void onClick(final View view) {
							ActivityCompat.requestPermissions(MediumListActivity.this,
									new String[]{permission}, 5);
						}
					}).show();
		} else {
			ActivityCompat.requestPermissions(MediumListActivity.this, new String[]{permission}, 5);
		}
	}

	/**
	 * Same flow as the camera request, with code 6. It is called from onStart each time the
	 * permission is still missing.
	 */
	private void requestStoragePermission() {
		final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			Snackbar.make(coordinatorLayout, R.string.toast_need_storage_permissions, Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.ok, new View.OnClickListener() {
						public void onClick(final View view) {
							ActivityCompat.requestPermissions(MediumListActivity.this,
									new String[]{permission}, 6);
						}
					}).show();
		} else {
			ActivityCompat.requestPermissions(MediumListActivity.this, new String[]{permission}, 6);
		}
	}

	/**
	 * Runs on background threads from reloadMediums and reloadGenres, and on the UI thread from
	 * onCreateOptionsMenu. Each genre string is split on " - " or on any of | , ; . + #, then
	 * trimmed, and empty pieces are dropped; the HashSet removes duplicates. For example, "Action,
	 * Drama|Comedy - Crime" gives Action, Drama, Comedy and Crime.
	 */
	private void loadGenres() {
		long start = System.currentTimeMillis();

		final Set<String> newGenres = new HashSet<String>();
		try {
			List<Medium> currentMediums = mediaList.getMediums();
			if (currentMediums != null) {
				// The entries are copied before iterating, because the UI thread may replace or
				// change the singleton's list meanwhile.
				ArrayList<Medium> mediums = new ArrayList<Medium>(currentMediums);
				for (Medium medium : mediums) {
					String joinedGenreString = medium.getGenres();

					if (!TextUtils.isEmpty(joinedGenreString)) {
						String[] singleGenres = joinedGenreString.split("( - )|[|,;.\\+#\\|]");

						for (String singleGenre : singleGenres) {
							singleGenre = singleGenre.trim();
							if (!TextUtils.isEmpty(singleGenre)) {
								newGenres.add(singleGenre);
							}
						}
					}
				}
			}

			// Replacing and then sorting are posted in that order, so the sort always follows the
			// replacement. Called on the UI thread, runOnUiThread runs them at once. If a
			// ConcurrentModificationException escapes, the old genres are kept and only the sort
			// runs.
			runOnUiThread(new Runnable() {
				public void run() {
					genres.clear();
					genres.addAll(newGenres);
				}
			});
		} catch (ConcurrentModificationException e1) {
			Log.e(TAG, "load genres", e1);
			Crashlytics.logException(e1);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				Collections.sort(genres);
			}
		});
		Log.d(TAG, "loadGenres duration=" + (System.currentTimeMillis() - start) + "ms");
	}

	/**
	 * From API 19 the status bar is made translucent; from API 21 its colour is also set to
	 * transparent so the toolbar shows behind it.
	 */
	@SuppressLint("NewApi")
	protected void applyTransparentStatusBar() {
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow()
					.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
		}
	}

	/**
	 * Croutons are shown inside croutonContainer rather than at the top of the window.
	 */
	public void showCrouton(int stringResId, Style style) {
		Crouton.makeText(this, stringResId, style, croutonContainer)
				.show();
	}

	/**
	 * Remembers the list as the last one opened, clears any local search text so it does not carry
	 * over, and applies the saved sort position before reloading. The overlay's fourth step counts
	 * as done once a list is opened.
	 */
	public void openList(final ListEntity list) {
		Log.d(TAG, "open list: " + list);
		AppSettings.saveLastOpenList(this, list.getId());

		updateFabVisibility(true);

		overlayController.onStepFourDone();

		if (searchListener != null) {
			searchListener.clearSearch();
		}

		mediaList.setCurrentList(list);
		mediaList.setSorter(ComparatorRegistry.getComparator(AppSettings.sortComparatorPosition));
		reloadMediums();
	}

	/**
	 * A result with exactly one movie and no series goes straight to the details screen, with the
	 * chosen format and a barcode stored as the barcode format's string form, a pipe, and the
	 * code. Anything else opens the result list under request code 3, where the code type is added
	 * only together with a code.
	 */
	public void showSearchResult(SearchEntityByTitleTask.SearchResult result, MediumFormat format, BarcodeFormat barcodeFormat, String code) {
		if (result == null || result.isEmpty()) {
			showCrouton(R.string.toast_no_movies_found, Style.ALERT);
		} else {
			if (result.getMovies() != null && 1 == result.getMovies().getResultCount()
					&& (result.getSeries() == null || result.getSeries().isEmpty())) {
				Intent intent = new Intent(this, ShowPublicMovieDetailsActivity.class);
				Movie movie = new Movie(result.getMovies().getResults().iterator().next());

				if (format != null) {
					movie.setFormatId(format.id);
					movie.setExtendedFormats(format.defaultResIds);
				}

				if (barcodeFormat != null && !TextUtils.isEmpty(code)) {
					movie.setBarcode(barcodeFormat + "|" + code);
				}

				if (Threshold.reachesLimit(Log.DEBUG)) {
					Log.d(TAG, "found one Movie:" + movie);
				}

				intent.putExtra("show_movie", movie);
				startActivity(intent);
			} else {
				if (Threshold.reachesLimit(Log.DEBUG)) {
					Log.d(TAG, "found movies and tv shows: movies:" + result.getMovies() + " series:" + result.getSeries());
				}

				Intent intent = new Intent(this, FoundEntitiesListActivity.class);
				intent.putExtra("found_medium", result);

				if (format != null) {
					intent.putExtra("found_medium_format", format);
				}

				if (code != null) {
					intent.putExtra("code", code);

					if (barcodeFormat != null) {
						intent.putExtra("code_type", barcodeFormat);
					}
				}

				startActivityForResult(intent, 3);
			}
		}
	}

	/**
	 * Same choice for a plain movie result: one hit opens its details, several open the result
	 * list under request code 3.
	 */
	public void showMovieResult(MovieResultList movies) {
		if (movies == null || movies.isEmpty()) {
			showCrouton(R.string.toast_no_movies_found, Style.ALERT);
		} else {
			if (movies.getResultCount() == 1) {
				Intent intent = new Intent(this, ShowPublicMovieDetailsActivity.class);
				intent.putExtra("show_movie", new Movie(movies.getMovies().iterator().next()));
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, FoundEntitiesListActivity.class);
				intent.putExtra("found_medium", movies);
				startActivityForResult(intent, 3);
			}
		}
	}

	/**
	 * Saves the category code as the last open list, empties the entries, and opens a synthetic
	 * ListEntity of PUBLIC type named after the localized category. The guard flag is reset so
	 * refreshPublicList can start a fresh load, and no sorter is set for public lists.
	 */
	public void openPublicList(final ListCategory list) {
		Log.d(TAG, "open list: " + list);
		AppSettings.saveLastOpenList(this, list.getCode());

		overlayController.onStepFourDone();

		if (searchListener != null) {
			searchListener.clearSearch();
		}

		mediaList.setMediums(new ArrayList<Medium>());
		mediaList.setCurrentList(new ListEntity(list.getCode(), "", list.getLocalizedName(this), 1, 0, ListType.PUBLIC
				.getId()));
		cancelRunningTasks.set(false);
		mediaList.setSorter((Comparator<Medium>) null);
		reloadMediums();
	}

	/**
	 * Replaces any showing progress dialog. A user cancel of the dialog, such as pressing back,
	 * cancels the running searches through cancelRunningTasks.
	 */
	public void showProgress(String title, String message) {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.i(TAG, "Dismiss dialog", e);
			}
		}

		progressDialog = new ProgressDialog(this);
		if (!TextUtils.isEmpty(title)) {
			progressDialog.setTitle(title);
		}
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				Log.w(TAG, "Dialog canceled");
				cancelRunningTasks();
			}
		});

		progressDialog.show();
	}

	/**
	 * searchRegion is parsed as a year, and anything non-numeric leaves -1; for example "1999"
	 * gives 1999 and "de" gives -1. A running title search is cancelled first, and nothing starts
	 * without an open list.
	 */
	protected void searchByTitle(final String title, final String searchRegion, final int category) {
		if (isOnline()) {
			int year = -1;

			try {
				year = Integer.parseInt(searchRegion);
			} catch (Exception e) {
			}

			if (searchTask != null) {
				searchTask.cancel(true);
			}

			if (mediaList.getCurrentList() != null) {
				searchTask = new SearchEntityByTitleTask(this);
				searchTask.execute(new SearchEntityByTitleTask.SearchParams(title, year, null, category));
			}
		} else {
			showCrouton(R.string.toast_no_internet_connection, Style.ALERT);
		}
	}

	/**
	 * Removes the given entries from the singleton's own list, passes that list back through
	 * setMediums, and offers a six-second undo that restores them into the current list. Callers
	 * redraw the view themselves.
	 */
	public void removeMediums(final List<Medium> medias) {
		if (medias != null && !medias.isEmpty()) {
			mediaList.getMediums().removeAll(medias);
			mediaList.setMediums(mediaList.getMediums());

			Snackbar
					.make(coordinatorLayout, getString(R.string.deleted, medias.size()),
							6000).setActionTextColor(getResources().getColor(R.color.red))
					.setAction(R.string.undo, new RestoreDeletedClickListener(this,
							mediaList.getCurrentList(), medias)).setDuration(6000).show();
		}
	}

	/**
	 * Only acts when the FAB setting is on, the FAB exists and the open list is private; otherwise
	 * visibility stays as set elsewhere.
	 */
	public void updateFabVisibility(final boolean showFab) {
		if (AppSettings.useFloatingActionButton && fab != null && !mediaList.isPublicList()) {
			if (showFab) {
				fab.show();
			} else {
				fab.hide();
			}
		}
	}

	/**
	 * Sorters are compared by reference, so choosing the already active comparator neither
	 * re-sorts nor redraws. Always returns true.
	 */
	public boolean changeSorter(final Comparator<Medium> newSorter) {
		if (mediaList.getSorter() != newSorter) {
			mediaList.setSorter(newSorter);
			mediaList.sortMediums();
			refreshView();
		}
		return true;
	}

	/**
	 * Public lists get no subtitle. Private lists show the number of filtered entries, coloured
	 * and suffixed with the filter when one is active.
	 */
	public void updateTitle() {
		getSupportActionBar().setTitle(mediaList.getListName());

		if (mediaList.isPublicList()) {
			getSupportActionBar().setSubtitle(null);
		} else {
			String baseTitle = getString(R.string.actionbar_subtitle, mediaList.getFilteredMediums().size());
			getSupportActionBar().setSubtitle(!mediaList.getFilter().isEmpty() ? formatLabel(baseTitle) : baseTitle);
		}
	}

	public void refreshOptionsMenu() {
		onPrepareOptionsMenu(optionsMenu);
	}

	/**
	 * Only one LoadPublicListTask runs at a time: compareAndSet lets the first caller start a load
	 * and makes later callers skip until the flag is false again. The singleton is checked a
	 * second time just before the task starts.
	 */
	public void refreshPublicList() {
		if (mediaList.isPublicList()) {
			if (!isOnline()) {
				showCrouton(R.string.toast_no_internet_connection, Style.ALERT);
			} else {
				if (cancelRunningTasks.compareAndSet(false, true)) {
					if (CurrentMediumList.getInstance().isPublicList()) {
						LoadPublicListTask task = new LoadPublicListTask(this, mediaList.getListId()) {
							@Override
							public void showList(boolean data) {
								cancelRunningTasks.set(data);
							}
						};
						task.execute(new Object());
					}
				}
			}
		}
	}

	/**
	 * After redrawing the pager, the overlay is updated. A pending saved step other than 1000 is
	 * restored once. Otherwise an empty private list shows the final step 1000. Otherwise the
	 * overlay is dismissed, except for a public list still at step 1, where the first-start hint
	 * set by handleNoInternet stays visible.
	 */
	public void refreshView() {
		fastScroller.refreshFragments();

		// step 1000 is the final overlay step
		if (overlayStep != null && overlayStep != 1000 && overlayStep > 0) {
			overlayController.setStep(overlayStep);
			overlayStep = null;
		} else if (!CurrentMediumList.getInstance().isPublicList() && CurrentMediumList.isMediumListEmpty()) {
			overlayController.setStep(1000);
		} else if (!CurrentMediumList.getInstance().isPublicList() || overlayController.getStep() != 1) {
			overlayController.dismiss();
		}

		updateTitle();
	}

	/**
	 * An IllegalArgumentException from dismissing, which Android throws when the dialog's window
	 * is no longer attached, is reported to analytics as non-fatal instead of crashing.
	 */
	public void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			EasyTracker.getInstance(this).send(MapBuilder.createException(
					new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), e),
					Boolean.valueOf(false)).build());
		}
	}

	/**
	 * Lets the drawer recount the entries of its lists after entries are added, deleted or
	 * restored.
	 */
	public void updateDrawerCounts() {
		navigationDrawer.updateListCounts();
	}

	/**
	 * Called from the undo task's background thread once the restored entries are stored again;
	 * the drawer counts are then updated on the UI thread.
	 */
	public void onEntriesRestored() {
		runOnUiThread(new Runnable() {
			public void run() {
				updateDrawerCounts();
			}
		});
	}

	/**
	 * Request codes: 1 and 4 return from detail screens, and an OK result carrying show_movie
	 * removes that entry from the list. 2 is the built-in scanner. 3 returns from result lists.
	 * The ZXing code handles the external scanner. Branches that show "no code found" return
	 * early, so super is not called for them.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (Threshold.reachesLimit(Log.VERBOSE)) {
			Log.v(TAG, "onActivityResult. requestCode=" + requestCode + " resultCode=" + resultCode);
		}

		switch (requestCode) {
			case 1:
			case 4:
				if (resultCode == RESULT_OK) {
					List<Medium> result = new ArrayList<Medium>();

					if (data != null && data.hasExtra("show_movie")) {
						try {
							result.add((Movie) data.getSerializableExtra("show_movie"));
						} catch (Exception e) {
							Log.w(TAG, e);
						}
					}

					removeMediums(result);
					refreshView();
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					String code = data.getStringExtra("SCAN_RESULT");
					BarcodeFormat format = (BarcodeFormat) data.getSerializableExtra("SCAN_RESULT_FORMAT");

					if (TextUtils.isEmpty(code)) {
						showCrouton(R.string.toast_no_code_found, Style.ALERT);
						return;
					} else {
						// The code is trimmed so stray whitespace from the scanner does not break
						// the lookup.
						handleScanResult(code.trim(), format);
					}
				} else {
					showCrouton(R.string.toast_no_code_found, Style.ALERT);
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					// The result screen asks either for the add dialog or, by default, for another
					// scan.
					if (data.hasExtra("show_add_popup")) {
						startAddMovie();
					} else {
						startBarcodeScan();
					}
				}

				refreshView();
				break;
			case IntentIntegrator.REQUEST_CODE:
				IntentResult scanResult = IntentIntegrator
						.parseActivityResult(requestCode, resultCode, data);

				if (scanResult != null && !TextUtils.isEmpty(scanResult.getContents())) {
					String code = scanResult.getContents().trim();

					// An unknown or unparsable format name falls back to UNKNOWN instead of
					// failing the scan. After handling, this case runs on into default and then
					// calls super.
					BarcodeFormat format = BarcodeFormat.UNKNOWN;
					try {
						format = BarcodeFormat.fromName(scanResult.getFormatName());
					} catch (Exception e) {
					}

					handleScanResult(code, format);
				} else {
					showCrouton(R.string.toast_no_code_found, Style.ALERT);
					return;
				}
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// A second back press within 3000 ms of the first leaves. For example, presses at 10000 ms
		// and 12500 ms exit, while a second press at 13500 ms shows the hint again and becomes the
		// new first press.
		if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			lastBackPressTime = System.currentTimeMillis();
			Crouton.makeText(this, R.string.toast_repeat_back_to_leave, Style.INFO, croutonContainer).show();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawer's toggle must be told of configuration changes, because the activity handles
		// them itself.
		navigationDrawer.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Settings must be loaded and the theme set before super.onCreate and setContentView, or
		// the layout would use the default theme. Consuming a pending reload request here stops
		// the onResume that follows creation from restarting the activity again.
		AppSettings.loadSettings(this);
		setTheme(AppSettings.themeId);
		currentThemeId = AppSettings.themeId;
		AppSettings.consumeReloadRequest();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_list);

		toolbar = (Toolbar) findViewById(R.id.app_bar);
		applyTransparentStatusBar();
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		croutonContainer = (ViewGroup) findViewById(R.id.croutonAnchor);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				startAddMovie();
			}
		});
		fab.setVisibility(AppSettings.useFloatingActionButton ? View.VISIBLE : View.GONE);

		overlayController = new IntroOverlay(this);
		fastScroller = new MediumListViewPager(this, savedInstanceState, overlayController);

		navigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(
				R.id.fragment_navigation_drawer);
		navigationDrawer.setUp(R.id.fragment_navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout),
				toolbar, overlayController);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		shakeListener = new ShakeDetector();
		shakeListener.setListener(new ShakeDetector.OnShakeListener() {
			// The generator is created once per listener, seeded with the current time, so
			// repeated shakes draw from one sequence.
			final Random random = new Random(System.currentTimeMillis());

			public void onShake() {
				// Picks a random entry among the filtered entries; with 5 entries the index is 0
				// to 4. Movies and series open their own detail screens under request code 4, so a
				// deletion there removes the entry from this list.
				if (!CurrentMediumList.isMediumListEmpty() && AppSettings.shakeRandomMovie) {
					CurrentMediumList list = CurrentMediumList.getInstance();

					int randomNo = random.nextInt(list.getFilteredMediums().size());

					Medium randomMedium = list.getFilteredMediums().get(randomNo);
					Intent intent = null;

					if (randomMedium instanceof Movie) {
						intent = new Intent(MediumListActivity.this, ShowMovieDetailsActivity.class);
						intent.putExtra("show_movie", randomMedium);
					} else if (randomMedium instanceof Series) {
						intent = new Intent(MediumListActivity.this, ShowSeriesDetailsActivity.class);
						intent.putExtra("show_series_details", randomMedium);
					}

					if (intent != null) {
						MediumListActivity.this.startActivityForResult(intent, 4);
					}
				}
			}
		});

		if (savedInstanceState != null) {
			hasRealConnection = savedInstanceState.getBoolean("app.internet.real.connection", false);
			// getInt defaults to 0 when no step was saved, and refreshView ignores steps of 0 or
			// below.
			overlayStep = savedInstanceState.getInt("app.overlay.step", 0);
		}

		TaskRegistry.getInstance().attachTask("DbEanCodeResolverTask", this);
		TaskRegistry.getInstance().attachTask("SearchProductByEanCode", this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu reference is kept for the later onPrepareOptionsMenu calls made from
		// applyFilter, refreshOptionsMenu and onResume.
		getMenuInflater().inflate(R.menu.medium_list_menu, menu);
		this.optionsMenu = menu;

		searchView = (SearchView) menu.findItem(R.id.action_search_popup).getActionView();

		if (searchView != null) {
			// One handler serves as both the query and the close listener, so closing the search
			// view is handled by the same object that filters. The submit button gets a globe
			// icon, and the buttons and text field are given light backgrounds.
			searchListener = new LocalSearchHandler(this, searchView);
			searchView.setOnQueryTextListener(searchListener);
			searchView.setOnCloseListener(searchListener);
			searchView.setSubmitButtonEnabled(true);

			ImageView submitButton = (ImageView) searchView.findViewById(R.id.search_go_btn);
			if (submitButton != null) {
				submitButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
						R.drawable.ic_public_grey600_24dp));
				submitButton.setBackgroundColor(Color.WHITE);
			}

			ImageView clearButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
			if (clearButton != null) {
				clearButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close_grey600_24dp));
				clearButton.setBackgroundColor(Color.WHITE);
			}

			EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
			if (editText != null) {
				editText.setBackgroundColor(Color.WHITE);
				editText.setHintTextColor(Color.LTGRAY);
				editText.setTextColor(Color.DKGRAY);
				editText.setHint(R.string.search_hint_text);
			} else {
				Log.e(TAG, "search edit not found");
			}
		}

		// Called here on the UI thread, so its runOnUiThread blocks run at once, before the menu
		// is shown.
		loadGenres();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Tasks are cancelled before teardown, and the registry entries are detached so finished
		// tasks do not call back into this destroyed instance.
		cancelRunningTasks();
		super.onDestroy();

		TaskRegistry.getInstance().detachTask("DbEanCodeResolverTask");
		TaskRegistry.getInstance().detachTask("SearchProductByEanCode");
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean handled = true;

		// Ctrl+F and K are consumed without action, + and F5 open the add dialog, and every other
		// key goes to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_F:
				if (event.isCtrlPressed()) {
					break;
				}
				// without Ctrl the key is handled like any other key
			default:
				handled = super.onKeyUp(keyCode, event);
				break;
			case KeyEvent.KEYCODE_K:
				break;
			case KeyEvent.KEYCODE_PLUS:
			case KeyEvent.KEYCODE_F5:
				startAddMovie();
				break;
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;

		// The drawer toggle gets the first chance at every item; only unhandled items reach the
		// switch.
		if (!navigationDrawer.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case R.id.action_add_movie:
					startAddMovie();
					break;
				case R.id.action_search_popup:
					break;
				case R.id.action_switch_fast_scroller:
					fastScroller.applyPreferences();
					break;
				case R.id.action_sub_menu_reset_filter:
					applyFilter(FilterBuilder.builder());
					break;
				case R.id.action_sub_menu_genre_filter:
					showGenreFilterMenu();
					break;
				case R.id.action_sub_menu_media_filter:
					showMediaFilterMenu();
					break;
				case R.id.action_sub_menu_tag_filter:
					showTagFilterMenu();
					break;
				case R.id.action_sub_menu_other_filters:
					showOtherFiltersMenu();
					break;
				case R.id.action_sub_menu_extended_filter:
					showExtendedFilterMenu();
					break;
				case R.id.action_sub_menu_sort_title_asc:
				case R.id.action_sub_menu_sort_title_desc:
				case R.id.action_sub_menu_sort_added_asc:
				case R.id.action_sub_menu_sort_added_desc:
				case R.id.action_sub_menu_sort_rating_asc:
				case R.id.action_sub_menu_sort_rating_desc:
				case R.id.action_sub_menu_sort_last_seen_asc:
				case R.id.action_sub_menu_sort_last_seen_desc:
				case R.id.action_sub_menu_sort_year_desc:
				case R.id.action_sub_menu_sort_year_asc:
				case R.id.action_sub_menu_sort_runtime_asc:
				case R.id.action_sub_menu_sort_runtime_desc:
				case R.id.action_sub_menu_sort_custom_id_asc:
				case R.id.action_sub_menu_sort_custom_id_desc:
					// The sort items' menu order doubles as the index into ComparatorRegistry, and
					// the same number is saved as the sort position, so the menu XML orders must
					// match the registry.
					Comparator<Medium> comparator = ComparatorRegistry.getComparator(item.getOrder());
					changeSorter(comparator);
					AppSettings.saveSortComparatorPosition(this, item.getOrder());
					// Also for the lists opened later in this session.
					AppSettings.sortComparatorPosition = item.getOrder();
					break;
				case R.id.action_clear_list:
					confirmClearList();
					break;
				default:
					handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only positive steps are remembered; refreshView restores them on the next redraw.
		if (overlayController.getStep() > 0) {
			overlayStep = overlayController.getStep();
		}

		// Stops shake detection while the activity is not in the foreground.
		sensorManager.unregisterListener(shakeListener);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean handled = true;

		// A null menu is skipped, because callers pass optionsMenu before onCreateOptionsMenu has
		// run. The filter icon is tinted while a filter is active, the add group shows only when
		// the FAB setting is off and the list is private, and the main group hides while the
		// drawer is open or a public list is shown.
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.action_filter_movies);
			if (item != null) {
				item.setIcon(mediaList.getFilter().isEmpty() ? getFilterIconDefault() : getFilterIconTinted());
			}

			menu.setGroupVisible(R.id.menu_group_add_visible, !AppSettings.useFloatingActionButton
					&& !mediaList.isPublicList());

			item = menu.findItem(R.id.action_sort_movies);
			// With the FAB setting on, sorting is always shown in the toolbar with its text;
			// otherwise it goes to the overflow. The call is limited to API 14 and above.
			if (item != null && Build.VERSION.SDK_INT >= 14) {
				item.setShowAsActionFlags(AppSettings.useFloatingActionButton ? MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
			}

			menu.setGroupVisible(R.id.menu_group_visible, !navigationDrawer.isDrawerOpen() && !mediaList.isPublicList());

			handled = super.onPrepareOptionsMenu(menu);
		}

		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 5 comes from the camera request: a grant starts the built-in scanner, while a
		// denial or an empty result shows an alert. Code 6 comes from the storage request and
		// shows an alert only for an explicit denial.
		if (requestCode == 5) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startScanActivity();
			} else {
				showCrouton(R.string.toast_missing_camera_permissions, Style.ALERT);
			}
		} else if (requestCode == 6) {
			if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				showCrouton(R.string.toast_missing_storage_permissions, Style.ALERT);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A pending reload request or a changed theme finishes this instance and starts a new one,
		// whose onCreate applies the new settings.
		if (AppSettings.consumeReloadRequest() || currentThemeId != AppSettings.themeId) {
			finish();
			final Intent intent = new Intent(this, getClass());
			startActivity(intent);
		} else {
			navigationDrawer.reloadPrivateLists();

			fastScroller.applyPageTransformer();

			// On the first start (see handleNoInternet) the now-playing public list is opened, the
			// release notes are suppressed, and a caution dialog is shown.
			if (handleNoInternet()) {
				openPublicList(ListCategory.NOW_PLAYING);

				AppSettings.showReleaseNotes = false;
				new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_caution)
						.setMessage(R.string.dialog_application_not_designed_to_watch_movies)
						.setPositiveButton(android.R.string.ok, null)
						.create().show();

			} else if (CurrentMediumList.isMediumListEmpty()) {
				// An empty singleton, as after process restart, is refilled: public lists are
				// reopened from their code, and private lists reload with the saved sorter.
				if (mediaList.isPublicList()) {
					openPublicList(ListCategory.fromCode(mediaList.getListId()));
				} else {
					// The drawer sets the last opened list without a sorter, so the saved one applies.
					mediaList.setSorter(ComparatorRegistry.getComparator(AppSettings.sortComparatorPosition));
					reloadMediums();
				}
			} else {
				if (genres.isEmpty()) {
					reloadGenres();
				}
			}

			// Registration follows the current setting each time, so turning shake off in settings
			// takes effect on return.
			if (AppSettings.shakeRandomMovie) {
				sensorManager.registerListener(shakeListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_UI);
				shakeListener.setThreshold(AppSettings.shakeIntensity);
			} else {
				sensorManager.unregisterListener(shakeListener);
			}

			if (AppSettings.showReleaseNotes) {
				AppSettings.showReleaseNotes = false;
				ReleaseNotesDialog.showReleaseNotes(this);
			}

			// The menu, title and FAB are refreshed each resume, because settings may have
			// changed. The shared intent is handled last, after the list setup above.
			onPrepareOptionsMenu(optionsMenu);
			updateTitle();

			updateFabVisibility(true);
			handleSendIntent(getIntent());
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The overlay step is saved only when positive, matching the check in onPause.
		outState.putBoolean("app.internet.real.connection", hasRealConnection);

		if (overlayController.getStep() > 0) {
			outState.putInt("app.overlay.step", overlayController.getStep());
		}

		fastScroller.saveState(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics screen tracking starts here and stops in onStop. The storage permission is
		// requested on every start until it is granted.
		EasyTracker.getInstance(this).activityStart(this);

		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestStoragePermission();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pending croutons are cancelled and the drawer's count loading is stopped, so neither
		// runs against a stopped activity.
		Crouton.cancelAllCroutons();
		navigationDrawer.cancelListCounts();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
