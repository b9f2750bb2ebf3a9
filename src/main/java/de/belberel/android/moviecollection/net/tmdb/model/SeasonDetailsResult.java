/*
 * Extends the season summary with id, name, overview and the season's episodes, parsed from a
 * season details response. parseDetails requires id, season_number, name, overview, poster_path
 * and air_date, and throws JSONException if any is missing. It then fills the episode list in
 * array order. An episode that fails to parse is logged and skipped, so the rest of the season
 * still loads.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonDetailsResult extends SeasonBaseResult {

	private final int id;
	private final String seasonName;
	private final String overview;
	private final List<SeasonEpisodeBaseResult> episodes = new ArrayList<SeasonEpisodeBaseResult>();

	public SeasonDetailsResult(int id, int seasonNumber, String seasonName, String overview, String posterPath, String airDate) {
		super(seasonNumber, posterPath, airDate);
		this.id = id;
		// Uses the same rule as the poster path in the superclass: empty text, or null in any
		// case, becomes a Java null.
		this.seasonName = TextUtils.isEmpty(seasonName) ? null : seasonName.equalsIgnoreCase("null") ? null : seasonName;
		this.overview = TextUtils.isEmpty(overview) ? null : overview.equalsIgnoreCase("null") ? null : overview;
	}

	public final static SeasonDetailsResult parseDetails(JSONObject jsonObject) throws JSONException {
		SeasonDetailsResult seasonDetails = new SeasonDetailsResult(
				jsonObject.getInt("id")
				, jsonObject.getInt("season_number")
				, jsonObject.getString("name")
				, jsonObject.getString("overview")
				, jsonObject.getString("poster_path")
				, jsonObject.getString("air_date"));
		// isNull is also true for an absent key, so a response without episodes gives an empty
		// list instead of an exception.
		if (!jsonObject.isNull("episodes")) {
			JSONArray jsonEpisodesArray = jsonObject.getJSONArray("episodes");
			for (int index=0; index < jsonEpisodesArray.length(); index++) {
				if (!jsonEpisodesArray.isNull(index)) {
					try {
						JSONObject jsonEpisodeObject = jsonEpisodesArray.getJSONObject(index);
						seasonDetails.episodes.add(SeasonEpisodeBaseResult.fromJson(jsonEpisodeObject));
					} catch (JSONException e) {
						Log.w("SeasonDetailsResult", "Error by parsong episode details", e);
					}
				}
			}
		}
		return seasonDetails;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the seasonName
	 */
	public String getSeasonName() {
		return seasonName;
	}

	/**
	 * @return the overview
	 */
	public String getOverview() {
		return overview;
	}

	/**
	 * @return the episodes
	 */
	public List<SeasonEpisodeBaseResult> getEpisodes() {
		return episodes;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SeasonDetailsResult [id=");
		builder.append(id);
		builder.append(", seasonName=");
		builder.append(seasonName);
		builder.append(", overview=");
		builder.append(overview);
		builder.append(", episodes=");
		// Prints the episode list through each episode's own toString; the superclass fields are
		// not included.
		builder.append(episodes);
		builder.append("]");
		return builder.toString();
	}

}
