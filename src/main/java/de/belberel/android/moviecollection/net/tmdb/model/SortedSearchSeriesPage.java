/*
 * Parses one page of a paged series search, sorting the parsed SearchSeriesResult entries by
 * descending popularity. fromJson returns null when total_results is 0 or less. Otherwise JSON
 * nulls are skipped, and entries missing a required field are logged and dropped before the sort,
 * so the page may hold fewer entries than the results array.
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

public class SortedSearchSeriesPage implements SerializableResult<SearchSeriesResult> {

	private final int page;
	private final int totalPages;
	private final List<SearchSeriesResult> results;

	private SortedSearchSeriesPage(int page, int totalPages, List<SearchSeriesResult> results) {
		this.page = page;
		this.totalPages = totalPages;
		this.results = results;
	}

	public static SortedSearchSeriesPage fromJson(JSONObject jsonObject) throws JSONException {
		SortedSearchSeriesPage page = null;

		int pageNr = jsonObject.getInt("page");
		int totalPages = jsonObject.getInt("total_pages");

		int movieCount = jsonObject.getInt("total_results");
		if (movieCount > 0) {
			// The initial capacity comes from total_results, the count across all pages; the
			// entries kept come only from this page's results array.
			List<SearchSeriesResult> movies = new ArrayList<SearchSeriesResult>(movieCount);
			JSONArray jsonResults = jsonObject.getJSONArray("results");
			for (int index = 0; index < jsonResults.length(); index++) {
				if (!jsonResults.isNull(index)) {
					JSONObject jsonResultObject = jsonResults.getJSONObject(index);
					try {
						SearchSeriesResult movieResult = SearchSeriesResult.fromJson(jsonResultObject);
						movies.add(movieResult);
					} catch (JSONException e) {
						Log.w("parseJsonResponseError", e.getMessage());
					}
				}
			}
			if (movies.size() > 0) {
				// most popular first
				Collections.sort(movies, new Comparator<SearchSeriesResult>() {
					@Override
					public int compare(SearchSeriesResult lhs, SearchSeriesResult rhs) {
						// Popularity is required for series entries, so every element compared
						// here has one; e.g. 3.2, 9.0, 3.2 sorts to 9.0, 3.2, 3.2, with the equal
						// entries in response order.
						if (lhs.getPopularity() > rhs.getPopularity()) {
							return -1;
						} else if (lhs.getPopularity() < rhs.getPopularity()) {
							return 1;
						}
						return 0;
					}
				});
			}
			page = new SortedSearchSeriesPage(pageNr, totalPages, movies);
		}

		return page;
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
		return getResultCount() <= 0;
	}

	/**
	 * @return the movies
	 */
	public List<SearchSeriesResult> getResults() {
		return results;
	}
}
