/*
 * Holds one series entry from a search response, mapping name to the shared title and
 * first_air_date to the shared release date of SearchResult. fromJson requires id, name,
 * original_name, first_air_date, poster_path, backdrop_path, popularity and vote_count, and throws
 * JSONException if any is missing. Only vote_average is optional and defaults to 0. A malformed
 * air date is logged and left null.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A series entry of a search response.
 */
public class SearchSeriesResult implements SearchResult {
	/**
	 * Static, so all parses share it; it expects yyyy-MM-dd, e.g. 2008-01-20.
	 */
	private final static DateFormat releaseDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private final int id;
	private final String name;
	private final String originalName;
	private final Date releaseDate;
	private final String posterPath;
	private final String backdropPath;
	/**
	 * Required here, unlike in SearchMovieResult, and it is the key for the descending sort in
	 * SortedSearchSeriesPage.
	 */
	private final double popularity;
	private final double voteAverage;
	private final int voteCount;

	public SearchSeriesResult(int id, String name, String originalName, Date releaseDate, String posterPath, String backdropPath, double popularity, double voteAvarage, int voteCount) {
		this.id = id;
		this.name = name;
		this.originalName = originalName;
		this.releaseDate = releaseDate;
		this.posterPath = posterPath;
		this.backdropPath = backdropPath;
		this.popularity = popularity;
		this.voteAverage = voteAvarage;
		this.voteCount = voteCount;
	}

	public final static SearchSeriesResult fromJson(JSONObject jsonObject) throws JSONException {
		double voteAverage = 0;
		// For a JSON null, org.json's getString returns the text null; the constructor call below
		// maps that text back to a Java null for both image paths.
		String posterPath = jsonObject.getString("poster_path");
		String backdropPath = jsonObject.getString("backdrop_path");
		Date releaseDate = null;
		// An empty first_air_date fails to parse and leaves releaseDate null rather than failing
		// the whole entry.
		String releaseDateStr = jsonObject.getString("first_air_date");

		try {
			releaseDate = releaseDateFormat.parse(releaseDateStr);
		} catch (ParseException e) {
			Log.w("releaseDate", e.getMessage());
		}
		// Defaults to 0 when vote_average is missing or not a number.
		try { voteAverage = jsonObject.getDouble("vote_average");} catch (JSONException e) {
			// ignore
		}
		SearchSeriesResult seriesResult = new SearchSeriesResult(
				jsonObject.getInt("id")
				, jsonObject.getString("name")
				, jsonObject.getString("original_name")
				, releaseDate
				, posterPath.equals("null") ? null : posterPath
				, backdropPath.equals("null") ? null : backdropPath
				, jsonObject.getDouble("popularity")
				, voteAverage
				, jsonObject.getInt("vote_count"));
		return seriesResult;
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
		// Returns name, which serves as the interface's title for a series.
		return name;
	}

	/**
	 * @return the originalName
	 */
	public String getOriginalName() {
		return originalName;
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

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SearchSeriesResult [id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(name);
		builder.append(", originalName=");
		builder.append(originalName);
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
		builder.append("]");
		return builder.toString();
	}
}
