/*
 * Parses a trailers response, keeping the entries of its youtube array as TrailerData objects in
 * array order. A missing or null youtube array does not reject the result; it leaves the list
 * empty. An element that fails to parse is logged and skipped.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieTrailersResult implements Serializable {

	private final int movieId;
	private final List<TrailerData> trailers = new ArrayList<TrailerData>();
	private final List<TrailerData> pendingTrailers = new ArrayList<TrailerData>();

	public MovieTrailersResult(int movieId) {
		this.movieId = movieId;
	}

	public static MovieTrailersResult fromJson(JSONObject jsonObject) throws JSONException {
		int movieId = 0;
		try {
			// A missing or non-numeric id leaves movieId at 0.
			movieId = jsonObject.getInt("id");
		} catch (JSONException e) {
			// ignore
		}
		MovieTrailersResult movieTrailers = new MovieTrailersResult(movieId);

		if (jsonObject.has("youtube") && !jsonObject.isNull("youtube")) {

			JSONArray jsonYoutubes = jsonObject.getJSONArray("youtube");
			for (int index = 0; index < jsonYoutubes.length(); index++) {
				if (!jsonYoutubes.isNull(index)) {
					try {
						JSONObject jsonYoutube = jsonYoutubes.getJSONObject(index);
						TrailerData trailer = TrailerData.fromJson(jsonYoutube);
						movieTrailers.trailers.add(trailer);
					} catch (JSONException e) {
						// Prefixing an empty string turns a null exception message into the text
						// null for the log call.
						Log.w("MovieTrailersResult", "" + e.getMessage());
					}
				}
			}
		}

		return movieTrailers;
	}

	/**
	 * @return the trailers
	 */
	public List<TrailerData> getTrailers() {
		return trailers;
	}

}
