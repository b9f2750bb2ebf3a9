/*
 * Parses a releases response into a map from upper-cased country code to that country's
 * certification and release date. fromJson builds the outer result and hands each element of the
 * countries array to MovieRelease.fromJson. The id is optional and defaults to 0. A missing or
 * null countries array, or any element that fails to parse, makes fromJson return null rather than
 * a partial result.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieReleasesResult implements Serializable {

	private final int movieId;
	/**
	 * Filled only by fromJson. A later entry with the same country code replaces an earlier one,
	 * so the map holds at most one release per country.
	 */
	private final Map<String, MovieRelease> releasesByCountry;


	public MovieReleasesResult(int movieId) {
		this.releasesByCountry = new HashMap<String, MovieRelease>();
		this.movieId = movieId;
	}

	public static MovieReleasesResult fromJson(JSONObject jsonObject) throws JSONException {
		int movieId = 0;
		try {
			movieId = jsonObject.getInt("id");
		} catch (JSONException e) {
			// ignore
		}
		MovieReleasesResult movieReleases = new MovieReleasesResult(movieId);

		// has guards against an absent key and isNull against an explicit JSON null; either case
		// yields null rather than an empty result.
		if (jsonObject.has("countries") && !jsonObject.isNull("countries")) {

			JSONArray jsonCountries = jsonObject.getJSONArray("countries");
			for (int index = 0; index < jsonCountries.length(); index++) {
				try {
					if (!jsonCountries.isNull(index)) {
						JSONObject jsonCountry = jsonCountries.getJSONObject(index);
						MovieRelease movieRelease = MovieRelease.fromJson(jsonCountry);
						movieReleases.releasesByCountry.put(movieRelease.getCountry(), movieRelease);
					}
				} catch (Exception e) {
					// a parse error rejects the whole result
					return null;
				}
			}
		} else {
			return null;
		}

		return movieReleases;
	}

	public int getMovieId() {
		return movieId;
	}

	/**
	 * @return the releasesByCountry
	 */
	public Map<String, MovieRelease> getReleasesByCountry() {
		return releasesByCountry;
	}

	public static class MovieRelease implements Serializable {
		/**
		 * Parses texts such as 2014-05-30; a text that does not match throws ParseException, which
		 * the loop in the outer fromJson turns into a null result.
		 */
		private final static DateFormat releaseDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		private final String country;
		private final String certification;
		private final Date releaseDate;

		public MovieRelease(String country, String certification, Date releaseDate) {
			this.country = country;
			this.certification = certification;
			this.releaseDate = releaseDate;
		}

		@SuppressLint("DefaultLocale")
		public static MovieRelease fromJson(JSONObject jsonObject) throws ParseException, JSONException {
			// The country code is upper-cased so map keys match whatever case the response uses,
			// e.g. de becomes DE.
			return new MovieRelease(jsonObject.getString("iso_3166_1").toUpperCase(), jsonObject.getString("certification"), releaseDateFormat.parse(jsonObject.getString("release_date")));
		}

		/**
		 * @return the country
		 */
		public String getCountry() {
			return country;
		}


		/**
		 * @return the certification
		 */
		public String getCertification() {
			return certification;
		}

		/**
		 * @return the releaseDate
		 */
		public Date getReleaseDate() {
			return releaseDate;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("MovieRelease [country=");
			builder.append(country);
			builder.append(", certification=");
			builder.append(certification);
			builder.append(", releaseDate=");
			builder.append(releaseDate);
			builder.append("]");
			return builder.toString();
		}

	}

}
