/*
 * Holds the summary of one season as read from a series details response: its number, poster path
 * and air date text. fromJson requires all three keys and throws JSONException if one is missing.
 * The air date stays an unparsed string.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SeasonBaseResult implements Serializable {

	private final int seasonNumber;
	private final String posterPath;
	private final String airDate;

	public SeasonBaseResult(int seasonNumber, String posterPath, String airDate) {
		this.seasonNumber = seasonNumber;
		// Empty text and the text null, in any case, both become a Java null, so getPosterPath
		// returns either a non-empty path or null; e.g. NULL and empty text both give null.
		this.posterPath = TextUtils.isEmpty(posterPath) ? null : posterPath.equalsIgnoreCase("null") ? null : posterPath;
		this.airDate = airDate;
	}

	public final static SeasonBaseResult fromJson(JSONObject jsonObject) throws JSONException {
		SeasonBaseResult seasonResult = new SeasonBaseResult(
				jsonObject.getInt("season_number")
				, jsonObject.getString("poster_path")
				, jsonObject.getString("air_date"));
		return seasonResult;
	}

	/**
	 * @return the seasonNumber
	 */
	public int getSeasonNumber() {
		return seasonNumber;
	}

	/**
	 * @return the posterPath
	 */
	public String getPosterPath() {
		return posterPath;
	}

	/**
	 * @return the airDate
	 */
	public String getAirDate() {
		return airDate;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SeasonBaseResult [seasonNumber=");
		builder.append(seasonNumber);
		builder.append(", posterPath=");
		builder.append(posterPath);
		builder.append(", airDate=");
		builder.append(airDate);
		builder.append("]");
		return builder.toString();
	}
}
