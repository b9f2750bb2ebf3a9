/*
 * Resolves a scanned EAN or UPC code into movie or series search results. runSearch asks three
 * product lookup services in turn: Amazon, then UPC, then a barcode finder. Each product list
 * found goes to searchTitles, which runs the title search over every product's query strings and
 * remembers the disc format of the product that matched. deliverResult then shows the result, or
 * an alert and an unknown-movie report, and unregisters the task from TaskRegistry. attach and
 * detach move the progress dialog between activities, and tracking events record each stage.
 */
package de.belberel.android.moviecollection.tasks;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;

import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.app.TrackingEvent;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.search.AmazonSearch;
import de.belberel.android.moviecollection.search.BarcodeFinderSearch;
import de.belberel.android.moviecollection.search.BarcodeSearchResultList;
import de.belberel.android.moviecollection.search.SearchResult;
import de.belberel.android.moviecollection.search.UnknownMovieNotifier;
import de.belberel.android.moviecollection.search.UpcSearch;

import java.util.Iterator;

public class SearchProductByEanCodeTask extends
		BaseActivityTask {

	private final BarcodeFormat searchOptions;
	private final String eanCode;
	/**
	 * Written by searchTitles on the worker thread and read by deliverResult on the UI thread;
	 * stays null when no product produced results.
	 */
	private MediumFormat format = null;

	public SearchProductByEanCodeTask(MediumListActivity activity, BarcodeFormat searchOptions, String eanCode) {
		super(activity);
		this.searchOptions = searchOptions;
		this.eanCode = eanCode;
	}

	/**
	 * Checks run in priority order, so a product flagged both 3D and Blu-ray becomes BLU_RAY_3D; a
	 * product with none of the flags falls back to DVD.
	 */
	private MediumFormat formatOf(SearchResult searchResult) {
		if (searchResult.isBluRay3D()) {
			return MediumFormat.BLU_RAY_3D;
		} else if (searchResult.isBluRay()) {
			return MediumFormat.BLU_RAY;
		} else if (searchResult.isDvdHd()) {
			return MediumFormat.HD_DVD;
		} else {
			return MediumFormat.DVD;
		}
	}

	/**
	 * The year is -1 and the barcode is passed as the source. searchResult holds the outcome of
	 * the last query, so a miss returns that null or empty value rather than a fresh null.
	 */
	private SearchEntityByTitleTask.SearchResult searchTitles(BarcodeSearchResultList searchResultList) {
		SearchEntityByTitleTask.SearchResult searchResult = null;
		trackEvent(TrackingEvent.MEDIUM_SEARCH_INITIATED);
		try {
			// stop at the first product title that yields movies or series
			search:
			for (SearchResult result : searchResultList) {
				Iterator<String> iterator = result.getQueries().iterator();

				while (iterator.hasNext()) {
					String title = iterator.next();
					searchResult = SearchEntityByTitleTask.searchByTitle(new SearchEntityByTitleTask.SearchParams(
							title,
							-1,
							searchResultList.getBarcode()));
					if (searchResult != null && !searchResult.isEmpty()) {
						this.format = formatOf(result);
						break search;
					}
				}
			}
		} finally {
			// Runs even when the title search throws, so every INITIATED event here is paired with
			// FOUND or NOT_FOUND.
			if (searchResult != null && !searchResult.isEmpty()) {
				trackEvent(TrackingEvent.MEDIUM_SEARCH_FOUND);
			} else {
				trackEvent(TrackingEvent.MEDIUM_SEARCH_NOT_FOUND);
			}
		}
		return searchResult;
	}

	private void trackEvent(TrackingEvent trackingEvent) {
		com.google.analytics.tracking.android.EasyTracker.getInstance((Context) activity).send(MapBuilder.createEvent(
				trackingEvent.getCategory(),
				trackingEvent.getAction(),
				trackingEvent.getLabel(),
				trackingEvent.getValue()).build());
	}

	/**
	 * Each service helper sends its INITIATED event first and its FOUND event only for a non-empty
	 * list; a miss sends nothing more.
	 */
	private BarcodeSearchResultList searchEanUpc() {
		trackEvent(TrackingEvent.TITLE_SEARCH_INITIATED_EANUPC);
		BarcodeSearchResultList searchResultList = UpcSearch.search(eanCode, searchOptions);
		if (searchResultList != null && !searchResultList.isEmpty()) {
			trackEvent(TrackingEvent.TITLE_SEARCH_FOUND_EANUPC);
		}
		return searchResultList;
	}

	private BarcodeSearchResultList searchAmazon() {
		trackEvent(TrackingEvent.TITLE_SEARCH_INITIATED_AMAZON);
		BarcodeSearchResultList searchResultList = AmazonSearch.search(eanCode, searchOptions);
		if (searchResultList != null && !searchResultList.isEmpty()) {
			trackEvent(TrackingEvent.TITLE_SEARCH_FOUND_AMAZON);
		}
		return searchResultList;
	}

	private BarcodeSearchResultList searchBarcodeFinder() {
		trackEvent(TrackingEvent.TITLE_SEARCH_INITIATED_BARCODE_FINDER);
		BarcodeSearchResultList searchResultList = BarcodeFinderSearch.search(eanCode, searchOptions);
		if (searchResultList != null && !searchResultList.isEmpty()) {
			trackEvent(TrackingEvent.TITLE_SEARCH_FOUND_BARCODE_FINDER);
		}
		return searchResultList;
	}

	/**
	 * The first source whose products resolve to a non-empty result wins. A source returning null
	 * or an empty list is skipped without a title search. Returns null when all three miss.
	 */
	protected SearchEntityByTitleTask.SearchResult runSearch(
			String... values) {
		SearchEntityByTitleTask.SearchResult searchResult = null;
		BarcodeSearchResultList searchResultList = searchAmazon();
		if (searchResultList != null && !searchResultList.isEmpty()) {
			searchResult = searchTitles(searchResultList);
			if (searchResult != null && !searchResult.isEmpty()) {
				return searchResult;
			}
		}

		searchResultList = searchEanUpc();
		if (searchResultList != null && !searchResultList.isEmpty()) {
			searchResult = searchTitles(searchResultList);
			if (searchResult != null && !searchResult.isEmpty()) {
				return searchResult;
			}
		}

		searchResultList = searchBarcodeFinder();
		if (searchResultList != null && !searchResultList.isEmpty()) {
			searchResult = searchTitles(searchResultList);
			if (searchResult != null && !searchResult.isEmpty()) {
				return searchResult;
			}
		}

		return null;
	}

	@Override
	public void detach() {
		((MediumListActivity) activity).dismissProgress();
		// Called after dismissProgress, so the activity is still referenced when its search state is
		// ended.
		super.detach();
	}

	@Override
	public void attach(Activity activity) {
		// The cast assumes the activity being attached is a MediumListActivity.
		attachActivity((MediumListActivity) activity);
	}

	/**
	 * Attaches through the base class first, so this.activity is already the new activity when the
	 * progress dialog naming the code is reopened on it.
	 */
	public void attachActivity(MediumListActivity activity) {
		super.attach(activity);
		((MediumListActivity) this.activity).showProgress(
				((MediumListActivity) this.activity).getString(R.string.title_movie_search),
				((MediumListActivity) this.activity).getString(R.string.dialog_resolving_code_please_wait,
						this.eanCode));
	}

	/**
	 * Dismisses progress before handling any outcome. A null or empty result shows the no-movies
	 * alert, records the not-found event and reports the code as unknown.
	 */
	protected void deliverResult(SearchEntityByTitleTask.SearchResult result) {
		try {
			((MediumListActivity) activity).dismissProgress();

			if (!isCancelled()) {
				if (result != null && !result.isEmpty()) {
					((MediumListActivity) activity).showSearchResult(result,
							format, searchOptions, eanCode);
				} else {
					((MediumListActivity) activity).showCrouton(
							R.string.toast_no_movies_found, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
					trackEvent(TrackingEvent.TITLE_SEARCH_NOT_FOUND);
					UnknownMovieNotifier.pushUnknownMovie(activity,
							searchOptions, eanCode, null);
				}
			}
		} catch (Exception e) {
			Log.e("SearchProductByEanCode",
					"onPostExecute", e);
		} finally {
			// Runs even if showing the result threw, freeing the key. unregister detaches this
			// task, which calls dismissProgress a second time. The key must match the one used at
			// registration.
			TaskRegistry.getInstance().unregister("SearchProductByEanCode");
		}
	}

	@Override
	protected Object doInBackground(
			Object[] params) {
		// The task searches its own code. Through the raw type the parameters come as an Object[],
		// which no cast turns into a String[].
		return runSearch();
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((SearchEntityByTitleTask.SearchResult) result);
	}

	/**
	 * Shows the same dialog as attachActivity, naming the code being resolved.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		((MediumListActivity) activity).showProgress(
				((MediumListActivity) activity)
						.getString(R.string.title_movie_search),
				((MediumListActivity) activity).getString(
						R.string.dialog_resolving_code_please_wait, eanCode));

	}

}
