/*
 * Lists movie and series results from a TMDb search passed in the intent and handles a tap on one.
 * A movie opens its public details screen. A series is taken from the cache or loaded by a task,
 * then a season chooser runs, followed by a destination list chooser unless the current list is a
 * series list. The series is saved and one load task runs per chosen season; a shared counter lets
 * the last task to finish save all the seasons and close the screen. loadTask holds the pending
 * series or movie load, and a new selection cancels it.
 */
package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.net.tmdb.model.MovieResultList;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMovieResult;
import de.belberel.android.moviecollection.net.tmdb.model.SearchResult;
import de.belberel.android.moviecollection.net.tmdb.model.SearchSeriesResult;
import de.belberel.android.moviecollection.net.tmdb.model.SortedSearchMoviePage;
import de.belberel.android.moviecollection.sorting.SortOrder;
import de.belberel.android.moviecollection.tasks.AbstractLoadMovieTask;
import de.belberel.android.moviecollection.tasks.LoadSeasonDetailsTask;
import de.belberel.android.moviecollection.tasks.LoadSeriesDetailsTask;
import de.belberel.android.moviecollection.tasks.SearchEntityByTitleTask;
import de.belberel.android.moviecollection.ui.adapter.FoundEntitiesAdapter;
import de.belberel.android.moviecollection.ui.dialogs.ChooseDestinationListDialog;
import de.belberel.android.moviecollection.ui.dialogs.ChooseSeasonsDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BuyAppDialog;
import de.belberel.android.moviecollection.util.Threshold;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("ShowToast")
public class FoundEntitiesListActivity extends BaseMovieActivity {

	/**
	 * The search result from the intent; onCreate wraps the IMDb import's MovieResultList into
	 * this type.
	 */
	private SearchEntityByTitleTask.SearchResult mediumResult;

	/**
	 * Movies and series flattened into display order; list positions index straight into it.
	 */
	private List<SearchResult> mResults;

	private BarcodeFormat mCodeType;

	private String mCode;

	/**
	 * The pending details load; a new selection cancels it before another starts.
	 */
	private AsyncTask<Integer, ?, ?> loadTask = null;

	/**
	 * The poster width: shortest screen side divided by the cover divider, which is 1.5 times
	 * larger in compact mode, rounded. For example, 1080 / 6 = 180, or 1080 / 9 = 120 when compact.
	 */
	private int getPosterSize() {
		return (int) Math.round(AppSettings.getScreenMinSide(getWindowManager())
				/ (AppSettings.useCompactList ? AppSettings.coverSizeDivider * 1.5 : AppSettings.coverSizeDivider));
	}

	/**
	 * Results that are neither movies nor series get list type 0.
	 */
	private int getListType(SearchResult searchResult) {
		return (searchResult instanceof SearchMovieResult) ? ListType.MOVIES.getId()
				: (searchResult instanceof SearchSeriesResult) ? ListType.SERIES.getId() : 0;
	}

	/**
	 * Movies come first when the current list is a movie or public list, and series first
	 * otherwise. Null pages are skipped, so a result with only series still yields a list.
	 */
	private List<SearchResult> collectEntities(final SearchEntityByTitleTask.SearchResult mediumResult) {
		List<SearchResult> foundEntities = new ArrayList<>();
		if (CurrentMediumList.getInstance().isMovieList() || CurrentMediumList.getInstance().isPublicList()) {
			if (mediumResult.getMovies() != null) {
				foundEntities.addAll(mediumResult.getMovies().getResults());
			}
			if (mediumResult.getSeries() != null) {
				foundEntities.addAll(mediumResult.getSeries().getResults());
			}
		} else {
			if (mediumResult.getSeries() != null) {
				foundEntities.addAll(mediumResult.getSeries().getResults());
			}
			if (mediumResult.getMovies() != null) {
				foundEntities.addAll(mediumResult.getMovies().getResults());
			}
		}
		return foundEntities;
	}

	/**
	 * Builds one row per result at the same index, which the click handler relies on when it reads
	 * mResults.get(position).
	 */
	private List<MovieData> toListItems(List<SearchResult> foundEntities) {
		List<MovieData> data = new ArrayList<>();
		for (int i = 0; i < foundEntities.size(); i++) {
			SearchResult movie = foundEntities.get(i);
			data.add(new MovieData(movie.getId(), -1, movie.getTitle(), movie.getTitle(), null, null, movie.getReleaseDate(), movie.getPosterPath(), null, -1, false, null, getListType(movie)));
		}
		return data;
	}

	/**
	 * Closes the progress display, then opens the movie editor with the movie and, when given, the
	 * medium format. The code type is passed only together with a code. A null movie shows an
	 * alert instead.
	 */
	private void openMovie(final Movie movie, final MediumFormat mediaType) {
		dismissProgress();
		if (movie != null) {
			Intent startIntent = new Intent(this, EditMovieDetailsActivity.class);
			startIntent.putExtra("movie_details", movie);
			if (mediaType != null) {
				startIntent.putExtra("media_format", mediaType);
				Log.d("FoundEntitiesListActiv", "put media format:" + mediaType);
			}

			if (mCode != null) {
				startIntent.putExtra("code", mCode);
				if (mCodeType != null) {
					startIntent.putExtra("code_type", mCodeType);
				}
			}
			startActivity(startIntent);
		} else {
			showCrouton(R.string.toast_no_movies_found, Style.ALERT);
		}
	}

	/**
	 * Closes the progress dialog, then lets the user pick seasons. An IllegalArgumentException
	 * from dismiss is reported to analytics, and the method goes on.
	 */
	private void openSeriesDetails(final Series series) {
		ProgressDialog progressDialog = getProgressDialog();
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				EasyTracker.getInstance(this)
						.send(MapBuilder
								.createException(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), e),
										false).build());
			}
		}
		if (series != null) {
			final ChooseSeasonsDialog dialog = new ChooseSeasonsDialog(this, series) {
				@Override
				public void onSeasonsChosen(List<Season> chosenSeasons) {
					ListEntity currentList = CurrentMediumList.getInstance().getCurrentList();
					// When the current list holds series, the seasons go straight into it;
					// otherwise the user must first pick a series list.
					if (currentList.getListType() == ListType.SERIES.getId()) {
						persistSeries(series, chosenSeasons, CurrentMediumList.getInstance().getCurrentList());
					} else {
						ChooseDestinationListDialog dialog = new ChooseDestinationListDialog(FoundEntitiesListActivity.this, R.string.dialog_title_add_to_list,
								ListType.SERIES) {

							@Override
							public void onListChosen(ListEntity destinationList) {
								persistSeries(series, chosenSeasons, destinationList);
							}
						};
						dialog.show();
					}
				}
			};
			dialog.show();
		} else {
			showCrouton(R.string.toast_no_series_found, Style.ALERT);
		}
	}

	/**
	 * Loads one season and adds it to the series' season list in arrival order. remaining is
	 * shared by all tasks of one save: with 3 chosen seasons it starts at 3, and only the callback
	 * that brings it to 0 saves every collected season to destinationList, closes the progress
	 * dialog, clears the cached mediums and finishes.
	 */
	private void loadSeasons(final Series series, final int seasonNumber, final java.util.concurrent.atomic.AtomicInteger remaining,
			final ListEntity destinationList) {
		new de.belberel.android.moviecollection.tasks.LoadSeasonDetailsTask(this) {
			@Override
			public void showSeason(Season season) {
				series.getSeasons().add(season);
				Log.v("FoundEntitiesListActiv", "handle season result. [seasonNumber=" + season.getSeasonNumber() + "]");
				if (remaining.decrementAndGet() == 0) {
					Log.d("FoundEntitiesListActiv", "got last season result. Persist data...");
					FoundEntitiesListActivity.this.getMovieStore().getSeasonDao().saveSeasons(series.getId(), destinationList.getId(), series.getSeasons(), false);
					Log.v("FoundEntitiesListActiv", "... persisting finished.");
					FoundEntitiesListActivity.this.getProgressDialog().dismiss();
					CurrentMediumList.clearMediums();
					FoundEntitiesListActivity.this.finish();
				}
			}
		}.execute(series.getTmdbId(), seasonNumber);
	}

	private void persistSeries(final Series series, final List<Season> seasonsToDownload, final ListEntity destinationList) {
		// Emptied first, so the series is stored without seasons and afterwards holds only the
		// seasons loaded for this save.
		series.setSeasons(new ArrayList<de.belberel.android.moviecollection.db.entities.Season>());
		try {
			getMovieStore().getSeriesDao().saveSeries(series, destinationList);

			// Update series data
			if (seasonsToDownload != null && !seasonsToDownload.isEmpty()) {
				// Loading seasons needs a stored series id; a non-positive id after saveSeries
				// stops here without starting any season task.
				if (series.getId() <= 0) {
					Log.e("FoundEntitiesListActiv", "persistSeriesAndLoadSeasonDetails. Series ID is not valid. Cannot load season details.");
					return;
				}
				showProgressMessage(getString(R.string.loading), false);
				final java.util.concurrent.atomic.AtomicInteger remaining = new java.util.concurrent.atomic.AtomicInteger(seasonsToDownload.size());
				for (Season season : seasonsToDownload) {
					loadSeasons(series, season.getSeasonNumber(), remaining, destinationList);
				}
				Log.d("FoundEntitiesListActiv", "started season loading tasks.");
			}
		} catch (MovieStoreException ex) {
			// When saving throws a MovieStoreException, any croutons are closed and the buy-app
			// dialog is offered; no seasons are loaded.
			de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
			BuyAppDialog.showBuyAppDialog(FoundEntitiesListActivity.this);
		}
	}

	/**
	 * A cached series opens at once without a progress dialog; otherwise a details task loads it,
	 * and openSeriesDetails closes the progress.
	 */
	private void selectSeries(SearchSeriesResult seriesResult) {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (CacheManager.hasSeries(seriesResult.getId())) {
			Series series = CacheManager.getSeries(seriesResult.getId());
			openSeriesDetails(series);
		} else {
			loadTask = new de.belberel.android.moviecollection.tasks.LoadSeriesDetailsTask(this) {

				@Override
				public void showSeries(Series series) {
					openSeriesDetails(series);
				}
			};
			showProgressMessage(getString(R.string.loading), false);
			loadTask.execute(new Integer[] { seriesResult.getId() });
		}
	}

	/**
	 * Follows the same cache-then-load flow as selectSeries, for a movie, and ends in openMovie
	 * with the given medium format.
	 */
	public void selectMovie(SearchMovieResult movie, final MediumFormat mediaType, final BarcodeFormat codeType, final String code) {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (CacheManager.hasMovie(movie.getId())) {
			Movie result = CacheManager.getMovie(movie.getId());
			openMovie(result, mediaType);
		} else {
			showProgressMessage(getString(R.string.loading), false);
			loadTask = new AbstractLoadMovieTask(null) {

				@Override
				public void onMovieLoaded(final Movie movie) {
					openMovie(movie, mediaType);
				}
			};
			loadTask.execute(new Integer[] { movie.getId() });
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_found_entities_list);
		initToolbar();

		// The title search puts its SearchResult here, the IMDb import a MovieResultList.
		Serializable found = getIntent().getExtras().getSerializable("found_medium");
		mediumResult = found instanceof MovieResultList ? new SearchEntityByTitleTask.SearchResult(SortedSearchMoviePage.of((MovieResultList) found), null)
				: (SearchEntityByTitleTask.SearchResult) found;

		// Each optional extra is read only when present and stays null otherwise.
		MediumFormat optionalMediumFormat = getIntent().getExtras().containsKey("found_medium_format") ? (MediumFormat) getIntent().getExtras().getSerializable(
				"found_medium_format") : null;

		mCodeType = getIntent().getExtras().containsKey("code_type") ? (BarcodeFormat) getIntent().getExtras().getSerializable("code_type") : null;

		mCode = getIntent().getExtras().containsKey("code") ? (String) getIntent().getExtras().getSerializable("code") : null;

		Log.d("FoundEntitiesListActiv", "media format id: " + optionalMediumFormat + " code=" + mCode + " codeType=" + mCodeType);

		// Missing or empty results close the screen at once, before any list is built.
		if (mediumResult == null || mediumResult.isEmpty()) {
			finish();
		} else {
			mResults = collectEntities(mediumResult);

			List<MovieData> listItems = toListItems(mResults);

			int adapterRowResource = AppSettings.useCompactList ? R.layout.movie_search_list_minimalistic_item : R.layout.movie_search_list_item;

			ListView listView = (ListView) findViewById(R.id.listView);
			listView.setFastScrollEnabled(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			if (AppSettings.useCompactList) {
				listView.setDividerHeight(1);
			}
			FoundEntitiesAdapter movieAdapter = new FoundEntitiesAdapter(this, adapterRowResource, listItems, mResults, mCodeType, mCode);
			movieAdapter.setPosterSize(getPosterSize());
			movieAdapter.updateSectionIndexer(false, SortOrder.ASC);
			listView.setAdapter(movieAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

					// The position maps straight into mResults because toListItems built the rows
					// in the same order.
					final SearchResult searchResult = mResults.get(position);
					if (Threshold.reachesLimit(Log.DEBUG)) {
						Log.d("FoundEntitiesListActiv", "onClick -> title=" + searchResult.getTitle() + " item=" + searchResult.getTitle() + " adapterView="
								+ adapterView.getClass() + " view=" + view.getClass() + " position=" + position + " id=" + id);
					}
					// A movie shows its public details, built from the search result; a series
					// goes through selectSeries; other result types do nothing.
					if (searchResult instanceof SearchMovieResult) {
						SearchMovieResult movie = SearchMovieResult.class.cast(searchResult);
						Intent startIntent = new Intent(FoundEntitiesListActivity.this, ShowPublicMovieDetailsActivity.class);
						startIntent.putExtra("show_movie", new Movie(movie));
						startActivity(startIntent);
					} else if (searchResult instanceof SearchSeriesResult) {
						SearchSeriesResult series = SearchSeriesResult.class.cast(searchResult);
						selectSeries(series);
					}
				}
			});

			// The subtitle shows the number of results, for example 12.
			getSupportActionBar().setSubtitle(getString(R.string.actionbar_subtitle, mResults.size()));

			getSupportActionBar().setTitle(getString(R.string.title_activity_show_found_movies));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.show_found_movies, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			// Both add actions return RESULT_OK and close the screen; only action_add sets
			// show_add_popup to true.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("show_add_popup", true);
			setResult(RESULT_OK, resultIntent);
			finish();
			break;
		case R.id.action_add_and_scan:
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		default:
			break;
		}
		// The result from super is returned for every item, whether this switch handled it or not.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pending croutons are cancelled when the screen stops.
		de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
