/*
 * Parses one page of a paged movie search into its page number, page count and the parsed movie
 * entries in response order. fromJson returns null when total_results is 0 or less, so callers
 * must check for null before using the accessors. When results are present, JSON nulls are skipped
 * and entries that fail to parse are logged and left out.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMoviePage {

	/**
	 * Not final, unlike totalPages, because setPage can overwrite it after parsing.
	 */
	private int page;
	private final int totalPages;
	private final List<SearchMovieResult> results;

	private SearchMoviePage(int page, int totalPages, List<SearchMovieResult> results) {
		this.page = page;
		this.totalPages = totalPages;
		this.results = results;
	}

	public static SearchMoviePage fromJson(JSONObject jsonObject) throws JSONException {
		SearchMoviePage page = null;
		int movieCount = 0;

		int pageNr = jsonObject.getInt("page");
		int totalPages = jsonObject.getInt("total_pages");

		movieCount = jsonObject.getInt("total_results");
		if (movieCount > 0) {
			// total_results counts matches over all pages, so it only sets the list's initial
			// capacity; the entries kept come from this page's results array.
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

			page = new SearchMoviePage(pageNr, totalPages, movies);
		}

		return page;
	}

	/**
	 * @return the page
	 */
	public int getPage() {
		return page;
	}

	/**
	 * @param page the page to set
	 */
	public void setPage(int page) {
		this.page = page;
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
	public List<SearchMovieResult> getResults() {
		return results;
	}
}
