/*
 * Reads the movie_results array of a response into a list sorted by descending popularity.
 * Elements that are JSON null are skipped, and elements that fail SearchMovieResult.fromJson are
 * logged and dropped, so the list may be shorter than the array. A missing movie_results key makes
 * fromJson throw.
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

public class MovieResultList implements SerializableResult<SearchMovieResult> {

	private final List<SearchMovieResult> movies = new ArrayList<SearchMovieResult>();

	/**
	 * Private so that instances come only from fromJson.
	 */
	private MovieResultList() {
	}

	public static MovieResultList fromJson(JSONObject jsonObject) throws JSONException {
		List<SearchMovieResult> movies = new ArrayList<SearchMovieResult>();

		JSONArray jsonResults = jsonObject.getJSONArray("movie_results");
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
					// Equal popularities compare as 0, and Collections.sort is stable, so such
					// entries keep their array order; e.g. popularities 2.5, 7.1, 2.5 sort to 7.1,
					// 2.5, 2.5.
					if (lhs.getPopularity() > rhs.getPopularity()) {
						return -1;
					} else if (lhs.getPopularity() < rhs.getPopularity()) {
						return 1;
					}
					return 0;
				}
			});
		}
		MovieResultList page = new MovieResultList();
		page.movies.addAll(movies);

		return page;
	}

	/**
	 * @return the movieCount
	 */
	public int getResultCount() {
		return movies != null ? movies.size() : 0;
	}

	public boolean isEmpty() {
		return getResultCount() == 0;
	}

	/**
	 * @return the movies
	 */
	public List<SearchMovieResult> getMovies() {
		return movies;
	}

}
