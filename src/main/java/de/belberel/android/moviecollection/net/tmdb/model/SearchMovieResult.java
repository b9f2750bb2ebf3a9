/*
 * Holds one movie entry from a search response; fromJson builds it from its JSON object, and four
 * getters serve the SearchResult interface. Missing optional fields get defaults: popularity -1.0,
 * vote average 0, vote count 0 and adult false. An unparsable release date is logged and left
 * null. id and release_date are required; if either is absent, fromJson throws JSONException,
 * which the page parsers catch to drop the entry.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import de.belberel.android.moviecollection.util.JsonUtils;

/**
 * A movie entry of a search response.
 */
public class SearchMovieResult implements SearchResult {
	/**
	 * Static, so every fromJson call shares it; it parses yyyy-MM-dd texts such as 2010-07-16.
	 */
	private final static DateFormat releaseDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private final int id;
	private final String title;
	private final String originalTitle;
	private final Date releaseDate;
	private final String posterPath;
	private final String backdropPath;
	/**
	 * Is -1.0 when the response has no popularity key, so in the descending page sorts such movies
	 * come after any with a popularity above -1.0.
	 */
	private final double popularity;
	private final double voteAverage;
	private final int voteCount;
	private final boolean adult;


	public SearchMovieResult(int id, String title, String originalTitle, Date releaseDate, String posterPath, String backdropPath, double popularity, double voteAvarage, int voteCount, boolean adult) {
		this.id = id;
		this.title = title;
		this.originalTitle = originalTitle;
		this.releaseDate = releaseDate;
		this.posterPath = posterPath;
		this.backdropPath = backdropPath;
		this.popularity = popularity;
		this.voteAverage = voteAvarage;
		this.voteCount = voteCount;
		this.adult = adult;
	}

	public final static SearchMovieResult fromJson(JSONObject jsonObject) throws JSONException {
		double voteAvarage = 0;
		String originalTitle = JsonUtils.optString(jsonObject, "original_title");
		String title = JsonUtils.optString(jsonObject, "title");
		// When original_title is absent, the only title moves into originalTitle and title becomes
		// null, so getTitle returns null for such entries; e.g. only title Alien gives
		// originalTitle Alien and title null.
		if (originalTitle == null) {
			// if original title is not set, the title is used as original title
			originalTitle = title;
			title = null;
		}
		Date releaseDate = null;
		// getString throws when release_date is missing, so the key is mandatory even though a
		// malformed value is only logged.
		String releaseDateStr = jsonObject.getString("release_date");

		try {
			releaseDate = releaseDateFormat.parse(releaseDateStr);
		} catch (ParseException e) {
			Log.w("releaseDate", e.getMessage());
		}
		// vote_average may be missing or non-numeric; in that case it stays 0.
		try { voteAvarage = jsonObject.getDouble("vote_average");} catch (JSONException e) {
			// ignore
		}
		// has checks only that a key is present, so a popularity, vote_count or adult that holds a
		// JSON null still reaches the getter and throws JSONException.
		SearchMovieResult movieResult = new SearchMovieResult(
				jsonObject.getInt("id")
				, title
				, originalTitle
				, releaseDate
				, JsonUtils.optString(jsonObject, "poster_path")
				, JsonUtils.optString(jsonObject, "backdrop_path")
				, jsonObject.has("popularity") ? jsonObject.getDouble("popularity") : -1.0
				, voteAvarage
				, jsonObject.has("vote_count") ? jsonObject.getInt("vote_count") : 0
				, jsonObject.has("adult") ? jsonObject.getBoolean("adult") : false);
		return movieResult;
	}

	/**
	 * @return the id
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * @return the title
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * @return the originalTitle
	 */
	public String getOriginalTitle() {
		return originalTitle;
	}

	/**
	 * @return the releaseDate
	 */
	@Override
	public Date getReleaseDate() {
		return releaseDate;
	}

	/**
	 * @return the posterPath
	 */
	@Override
	public String getPosterPath() {
		return posterPath;
	}

	/**
	 * @return the backdropPath
	 */
	public String getBackdropPath() {
		return backdropPath;
	}

	/**
	 * @return the popularity
	 */
	public double getPopularity() {
		return popularity;
	}

	/**
	 * @return the vote_average
	 */
	public double getVoteAverage() {
		return voteAverage;
	}

	public boolean isAdult() {
		return adult;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SearchMovieResult [id=");
		builder.append(id);
		builder.append(", title=");
		builder.append(title);
		builder.append(", originalTitle=");
		builder.append(originalTitle);
		builder.append(", releaseDate=");
		builder.append(releaseDate);
		builder.append(", posterPath=");
		builder.append(posterPath);
		builder.append(", backdropPath=");
		builder.append(backdropPath);
		builder.append(", popularity=");
		builder.append(popularity);
		builder.append(", voteAvarage=");
		builder.append(voteAverage);
		builder.append(", voteCount=");
		builder.append(voteCount);
		builder.append(", adult=");
		builder.append(adult);
		builder.append("]");
		return builder.toString();
	}
}
