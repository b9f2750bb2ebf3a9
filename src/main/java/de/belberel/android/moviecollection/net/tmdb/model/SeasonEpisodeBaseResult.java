/*
 * Holds one episode of a season: its number, name, overview, still image path, air date text and
 * optional vote figures. fromJson requires episode_number, name, overview, still_path and
 * air_date. vote_count and vote_average are read leniently and stay null when missing or
 * unreadable, so an absent vote can be told apart from zero.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SeasonEpisodeBaseResult implements Serializable {

	private final int episodeNumber;
	private final String name;
	private final String overview;
	private final String stillPath;
	private final String airDate;
	/**
	 * Boxed, so null stands for a vote count the response did not supply in readable form.
	 */
	private final Integer voteCount;
	private final Double voteAverage;

	public SeasonEpisodeBaseResult(int number, String name, String overview, String stillPath, String airDate, Integer voteCount, Double voteAverage) {
		this.episodeNumber = number;
		// The three text fields share one rule: empty text, or null in any case, becomes a Java
		// null; e.g. Null gives null and Pilot stays Pilot.
		this.name = TextUtils.isEmpty(name) ? null : name.equalsIgnoreCase("null") ? null : name;
		this.overview = TextUtils.isEmpty(overview) ? null : overview.equalsIgnoreCase("null") ? null : overview;
		this.stillPath = TextUtils.isEmpty(stillPath) ? null : stillPath.equalsIgnoreCase("null") ? null : stillPath;
		// Kept as given, so a JSON null air date arrives as the text null.
		this.airDate = airDate;
		this.voteCount = voteCount;
		this.voteAverage = voteAverage;
	}

	public final static SeasonEpisodeBaseResult fromJson(JSONObject jsonObject) throws JSONException {
		Integer voteCount = null;
		// Catching Exception rather than only JSONException means any failure reading a vote field
		// leaves it null instead of failing the episode.
		try { voteCount = jsonObject.getInt("vote_count");} catch (Exception e) {}
		Double voteAverage = null;
		try { voteAverage = jsonObject.getDouble("vote_average");} catch (Exception e) {}
		SeasonEpisodeBaseResult episodeResult = new SeasonEpisodeBaseResult(
				jsonObject.getInt("episode_number")
				, jsonObject.getString("name")
				, jsonObject.getString("overview")
				, jsonObject.getString("still_path")
				, jsonObject.getString("air_date")
				, voteCount
				, voteAverage);
		return episodeResult;
	}

	/**
	 * @return the episodeNumber
	 */
	public int getEpisodeNumber() {
		return episodeNumber;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the overview
	 */
	public String getOverview() {
		return overview;
	}

	/**
	 * @return the stillPath
	 */
	public String getStillPath() {
		return stillPath;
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
		builder.append("SeasonEpisodeBaseResult [number=");
		builder.append(episodeNumber);
		builder.append(", name=");
		builder.append(name);
		builder.append(", overview=");
		builder.append(overview);
		builder.append(", stillPath=");
		builder.append(stillPath);
		builder.append(", airDate=");
		builder.append(airDate);
		builder.append(", voteAvarage=");
		builder.append(voteAverage);
		builder.append(", voteCount=");
		builder.append(voteCount);
		builder.append("]");
		return builder.toString();
	}
}
