/*
 * Searches movies and series by a free-text title, trying the whole title and then its
 * dash-separated parts until one of them yields results. searchByTitle is static and does the
 * work; this task's doInBackground reaches it through lookup, and the barcode task calls it
 * directly. onPreExecute opens a progress dialog, and onPostExecute hands the result to the
 * activity through showResult. SearchParams carries the input, and SearchResult pairs the merged
 * movie and series pages.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.net.tmdb.model.SortedSearchMoviePage;
import de.belberel.android.moviecollection.net.tmdb.model.SortedSearchSeriesPage;
import de.belberel.android.moviecollection.util.AppSettings;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;

import org.json.JSONException;

public class SearchEntityByTitleTask extends AsyncTask<SearchEntityByTitleTask.SearchParams, Void, SearchEntityByTitleTask.SearchResult> {

	private final MediumListActivity activity;

	public SearchEntityByTitleTask(MediumListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the pages for the first candidate string whose movie or series search is non-empty,
	 * or null. Example: "Alien - Director's Cut" is tried whole, then as "Alien " and " Director's
	 * Cut"; the parts keep their spaces because only the full title is trimmed. A null or empty
	 * title returns null without any request.
	 */
	protected static SearchResult searchByTitle(SearchParams params) {
		SortedSearchMoviePage searchMoviePage = null;
		SortedSearchSeriesPage searchSeriesPage = null;
		if (params.title != null) {
			// String.split drops trailing empty parts, so "Alien-" splits into just "Alien", and a
			// title made only of dashes gives no parts at all.
			String[] split = params.title.split("-");

			int nrSplits = split.length;
			// index -1 searches the whole title, then each part between dashes is tried
			for (int i = -1; i < nrSplits; i++) {
				String searchString;
				if (i < 0) {
					searchString = params.title;
				} else {
					searchString = split[i];
				}
				// A blank part such as " " is still searched, since only empty strings are
				// skipped.
				if (!TextUtils.isEmpty(searchString)) {

					// merge up to four result pages
					searchMoviePage = null;
					int pageNr = 1;
					while (pageNr <= 4) {
						try {
							// The year is sent as text, so a year of -1 becomes "-1".
							SortedSearchMoviePage tmpSearchMoviePage = MCContext.getMediaRepository().searchMovies(searchString,
									String.valueOf(params.year),
									AppSettings.locale,
									pageNr);
							// Stops at the first null or empty page, or once the page number
							// reaches the reported total. A request that throws is logged, and the
							// loop moves on to the next page number.
							if (tmpSearchMoviePage != null && !tmpSearchMoviePage.isEmpty()) {
								if (searchMoviePage == null) {
									searchMoviePage = tmpSearchMoviePage;
								} else {
									searchMoviePage.getResults().addAll(tmpSearchMoviePage.getResults());
								}
								if (pageNr >= tmpSearchMoviePage.getTotalPages()) {
									break;
								}
							} else {
								break;
							}
						} catch (UnsupportedEncodingException e) {
							Log.e("SearchEntityByTitleTask", "Error occurred during send search movie request.", e);
						} catch (ConnectException e) {
							Log.e("SearchEntityByTitleTask", "Connection problem", e);
						} catch (JSONException e) {
							Log.e("SearchEntityByTitleTask", "Error occurred during parsing of response.", e);
						}
						pageNr++;
					}

					// Reset for each candidate so results from an earlier part never mix into this
					// one; the series search takes no year.
					searchSeriesPage = null;
					pageNr = 1;
					while (pageNr <= 4) {
						try {
							SortedSearchSeriesPage tmpSearchSeriesPage = MCContext.getMediaRepository().searchSeries(searchString,
									AppSettings.locale,
									pageNr);
							if (tmpSearchSeriesPage != null && !tmpSearchSeriesPage.isEmpty()) {
								if (searchSeriesPage == null) {
									searchSeriesPage = tmpSearchSeriesPage;
								} else {
									searchSeriesPage.getResults().addAll(tmpSearchSeriesPage.getResults());
								}
								if (pageNr >= tmpSearchSeriesPage.getTotalPages()) {
									break;
								}
							} else {
								break;
							}
						} catch (UnsupportedEncodingException e) {
							Log.e("SearchEntityByTitleTask", "Error occurred during send search movie request.", e);
						} catch (ConnectException e) {
							Log.e("SearchEntityByTitleTask", "Connection problem", e);
						} catch (JSONException e) {
							Log.e("SearchEntityByTitleTask", "Error occurred during parsing of response.", e);
						}
						pageNr++;
					}

					// A hit of either kind is enough; the other page may still be null.
					if ((searchMoviePage != null && !searchMoviePage.isEmpty())
							|| (searchSeriesPage != null && !searchSeriesPage.isEmpty())) {
						return new SearchResult(searchMoviePage, searchSeriesPage);
					}

					if (split.length == 1 && params.title.equals(split[0])) {
						// the only part is the whole title, which has already been searched
						break;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only the first SearchParams is used.
	 */
	protected SearchResult lookup(SearchParams... params) {
		return searchByTitle(params[0]);
	}

	protected void showResult(SearchResult result) {
		try {
			if (!isCancelled()) {
				// Passed on even when null. dismissProgress then runs whether or not showing
				// succeeded.
				activity.showSearchResult(result, null, null, null);
			}
		} catch (Exception e) {
			Log.e("SearchEntityByTitleTask", "onPostExecute", e);
		}
		activity.dismissProgress();
	}

	@Override
	protected SearchResult doInBackground(SearchParams... params) {
		return lookup(params);
	}

	@Override
	protected void onPostExecute(SearchResult result) {
		showResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		activity.showProgress(activity.getString(R.string.title_movie_search),
				activity.getString(R.string.dialog_please_wait));
	}

	/**
	 * Input for one title search: the title is trimmed and the page is clamped to at least 1.
	 */
	public static class SearchParams {
		public final String title;
		public final int year;
		public final String source;
		public final int page;

		public SearchParams(String title, int year, String source) {
			this(title, year, source, 1);
		}

		public SearchParams(String title, int year, String source, int page) {
			this.title = title != null ? title.trim() : null;
			this.year = year;
			this.source = source;
			this.page = page < 1 ? 1 : page;
		}
	}

	/**
	 * Pairs the merged movie and series pages; either may be null.
	 */
	public static class SearchResult implements Serializable {
		final SortedSearchMoviePage movies;
		final SortedSearchSeriesPage series;

		public SearchResult(SortedSearchMoviePage movies, SortedSearchSeriesPage series) {
			this.movies = movies;
			this.series = series;
		}

		public SortedSearchMoviePage getMovies() {
			return movies;
		}

		public SortedSearchSeriesPage getSeries() {
			return series;
		}

		/**
		 * True when neither page has any results, with null counting as empty.
		 */
		public boolean isEmpty() {
			return (movies == null || movies.isEmpty()) && (series == null || series.isEmpty());
		}
	}
}
