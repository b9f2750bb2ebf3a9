/*
 * Parses one page of a paged movie search like SearchMoviePage, but sorts the parsed entries by
 * descending popularity. It can also wrap a MovieResultList as a single page. fromJson returns
 * null when total_results is 0 or less. Otherwise JSON nulls are skipped, entries that fail to
 * parse are logged and dropped, and the remaining entries are sorted before the page is built.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortedSearchMoviePage implements SerializableResult<SearchMovieResult> {

	private final int page;
	private final int totalPages;
	private final List<SearchMovieResult> results;

	private SortedSearchMoviePage(int page, int totalPages, List<SearchMovieResult> results) {
		this.page = page;
		this.totalPages = totalPages;
		this.results = results;
	}

	public static SortedSearchMoviePage fromJson(JSONObject jsonObject) throws JSONException {
		SortedSearchMoviePage page = null;
		int movieCount = 0;

		int pageNr = jsonObject.getInt("page");
		int totalPages = jsonObject.getInt("total_pages");

		movieCount = jsonObject.getInt("total_results");
		if (movieCount > 0) {
			// total_results covers every page and only sets the initial capacity here.
			List<SearchMovieResult> movies = new ArrayList<SearchMovieResult>(movieCount);
			JSONArray jsonResults = jsonObject.getJSONArray("results");
			for (int index = 0; index < jsonResults.length(); index++) {
				if (!jsonResults.isNull(index)) {
					JSONObject jsonResultObject = jsonResults.getJSONObject(index);
					try {
						SearchMovieResult movieResult = SearchMovieResult.fromJson(jsonResultObject);
						movies.add(movieResult);
					} catch (JSONException e) {
						Log.w("parseJsonResponseError", e.getMessage());
					}
				}
			}
			if (movies.size() > 0) {
				// most popular first
				Collections.sort(movies, new Comparator<SearchMovieResult>() {
					@Override
					public int compare(SearchMovieResult lhs, SearchMovieResult rhs) {
						// Movies without a popularity key carry -1.0 from SearchMovieResult, so
						// they sort after those with a higher value; ties keep their response
						// order because Collections.sort is stable.
						if (lhs.getPopularity() > rhs.getPopularity()) {
							return -1;
						} else if (lhs.getPopularity() < rhs.getPopularity()) {
							return 1;
						}
						return 0;
					}
				});
			}
			page = new SortedSearchMoviePage(pageNr, totalPages, movies);
		}

		return page;
	}

	/**
	 * The movies of a find result as a single page; the list is already sorted most popular first.
	 */
	public static SortedSearchMoviePage of(MovieResultList list) {
		// Page and total pages are both 1. The list is the MovieResultList's own list, stored by
		// reference and not copied, so changes to one show in the other.
		return new SortedSearchMoviePage(1, 1, list.getMovies());
	}

	/**
	 * @return the totalPages
	 */
	public int getTotalPages() {
		return totalPages;
	}

	/**
	 * @return the movieCount
	 */
	public int getResultCount() {
		return results != null ? results.size() : 0;
	}

	public boolean isEmpty() {
		return getResultCount() == 0;
	}

	/**
	 * @return the movies
	 */
	public List<SearchMovieResult> getResults() {
		return results;
	}
}
