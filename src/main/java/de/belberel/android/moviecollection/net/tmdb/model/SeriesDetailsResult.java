/*
 * Parses a series details response into scalar fields, several lists of strings and numbers, and
 * the season summaries. fromJson first reads the optional numbers through readOptionalInt and
 * lenient try blocks. It then builds the object from the required string fields and finally
 * appends to the final list fields, which only fromJson fills. Missing required keys throw
 * JSONException, and so do missing genres, created_by or networks arrays. Unreadable elements of
 * episode_run_time and seasons are skipped.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.belberel.android.moviecollection.util.JsonUtils;

public class SeriesDetailsResult  implements Serializable {

	private final int id;
	private final String name;
	private final String originalName;
	private final String firstAirDate;
	private final String lastAirDate;
	private final String overview;
	private final String homepage;
	/**
	 * Boxed, so null marks an in_production flag that was missing or unreadable.
	 */
	private final Boolean inProduction;
	private final String posterPath;
	private final String backdropPath;
	private final Integer numberOfEpisodes;
	private final Integer numberOfSeasons;
	/**
	 * Primitive, unlike voteCount, so a missing vote_average becomes 0 rather than null.
	 */
	private final double voteAverage;
	private final Integer voteCount;

	private final List<String> genres = new ArrayList<String>();
	private final List<String> createdBy = new ArrayList<String>();
	private final List<String> networks = new ArrayList<String>();
	private final List<Integer> episodeRunTimes = new ArrayList<Integer>();
	private final List<String> originCountries = new ArrayList<String>();
	private final List<SeasonBaseResult> seasons = new ArrayList<SeasonBaseResult>();

	public SeriesDetailsResult(int id, String name, String originalName, String firstAirDate, String lastAirDate, String overview, String homepage, Boolean inProduction, String posterPath, String backdropPath, Integer numberOfEpisodes, Integer numberOfSeasons, double voteAverage, Integer voteCount) {
		this.id = id;
		this.name = name;
		this.originalName = originalName;
		this.firstAirDate = firstAirDate;
		this.lastAirDate = lastAirDate;
		// Only the exact lower-case text null becomes a Java null here; empty text is kept, unlike
		// in the season classes.
		this.overview = "null".equals(overview) ? null : overview;
		this.homepage = "null".equals(homepage) ? null : homepage;
		this.inProduction = inProduction;
		this.posterPath = "null".equals(posterPath) ? null : posterPath;
		this.backdropPath = "null".equals(backdropPath) ? null : backdropPath;
		this.numberOfEpisodes = numberOfEpisodes;
		this.numberOfSeasons = numberOfSeasons;
		this.voteAverage = voteAverage;
		this.voteCount = voteCount;
	}

	public static SeriesDetailsResult fromJson(JSONObject jsonObject) throws JSONException {
		Integer numberOfEpisodes = readOptionalInt(jsonObject, "number_of_episodes");
		Integer numberOfSeasons = readOptionalInt(jsonObject, "number_of_seasons");
		Boolean inProduction = null;
		try { inProduction = jsonObject.getBoolean("in_production"); } catch (JSONException e) {}
		double voteAverage = 0;
		try { voteAverage = jsonObject.getDouble("vote_average"); } catch (JSONException e) {}
		Integer voteCount = readOptionalInt(jsonObject, "vote_count");
		SeriesDetailsResult seriesDetails = new SeriesDetailsResult(
				jsonObject.getInt("id")
				, jsonObject.getString("name")
				, jsonObject.getString("original_name")
				, jsonObject.getString("first_air_date")
				, jsonObject.getString("last_air_date")
				, jsonObject.getString("overview")
				, jsonObject.getString("homepage")
				, inProduction
				, jsonObject.getString("poster_path")
				, jsonObject.getString("backdrop_path")

				, numberOfEpisodes
				, numberOfSeasons
				, voteAverage
				, voteCount
		);

		// These three arrays are required, because getJSONArray throws JSONException when one is
		// missing or null. Each array is passed to JsonUtils.addStringsByKey with the key name to
		// fill the matching list.
		JsonUtils.addStringsByKey(seriesDetails.genres, jsonObject.getJSONArray("genres"), "name");
		JsonUtils.addStringsByKey(seriesDetails.createdBy, jsonObject.getJSONArray("created_by"), "name");
		JsonUtils.addStringsByKey(seriesDetails.networks, jsonObject.getJSONArray("networks"), "name");

		// The catch skips each run time that cannot be read as an int, including a JSON null; e.g.
		// [45, null, 50] gives 45 and 50.
		if (!jsonObject.isNull("episode_run_time")) {
			JSONArray jsonArray = jsonObject.getJSONArray("episode_run_time");
			for (int index=0; index < jsonArray.length(); index++) {
				try {
					seriesDetails.episodeRunTimes.add(jsonArray.getInt(index));
				} catch (Exception e) {
					// ignore
				}
			}
		}

		if (!jsonObject.isNull("origin_country")) {
			JSONArray jsonArray = jsonObject.getJSONArray("origin_country");
			for (int index=0; index < jsonArray.length(); index++) {
				// Null entries are skipped; every other value is taken as text through getString.
				if (!jsonArray.isNull(index)) {
					seriesDetails.originCountries.add(jsonArray.getString(index));
				}
			}
		}

		if (!jsonObject.isNull("seasons")) {
			JSONArray jsonSeasonsArray = jsonObject.getJSONArray("seasons");
			for (int index=0; index < jsonSeasonsArray.length(); index++) {
				if (!jsonSeasonsArray.isNull(index)) {
					try {
						JSONObject jsonSeasonObject = jsonSeasonsArray.getJSONObject(index);
						seriesDetails.seasons.add(SeasonBaseResult.fromJson(jsonSeasonObject));
					} catch (JSONException e) {
						Log.w("SeriesDetailsResult", e.getMessage());
					}
				}
			}
		}

		return seriesDetails;
	}

	/**
	 * Returns null instead of throwing when the key is missing or its value cannot be read as an
	 * int; e.g. a vote_count of 12 gives 12 and an absent one gives null.
	 */
	private static Integer readOptionalInt(JSONObject jsonObject, String key) {
		Integer integer = null;
		try { integer = jsonObject.getInt(key); } catch (JSONException e) {}
		return integer;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public String getOriginalName() {
		return originalName;
	}

	/**
	 * @return the overview
	 */
	public String getOverview() {
		return overview;
	}

	/**
	 * @return the homepage
	 */
	public String getHomepage() {
		return homepage;
	}

	/**
	 * Is null when the response gave no readable in_production flag.
	 */
	public Boolean getInProduction() {
		return inProduction;
	}

	/**
	 * @return the posterPath
	 */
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
	 * @return the numberOfEpisodes
	 */
	public Integer getNumberOfEpisodes() {
		return numberOfEpisodes;
	}

	/**
	 * @return the numberOfSeasons
	 */
	public Integer getNumberOfSeasons() {
		return numberOfSeasons;
	}

	/**
	 * @return the voteAverage
	 */
	public double getVoteAverage() {
		return voteAverage;
	}

	public List<String> getGenres() {
		return genres;
	}

	/**
	 * @return the createdBy
	 */
	public List<String> getCreatedBy() {
		return createdBy;
	}

	/**
	 * @return the networks
	 */
	public List<String> getNetworks() {
		return networks;
	}

	/**
	 * @return the episodeRunTimes
	 */
	public List<Integer> getEpisodeRunTimes() {
		return episodeRunTimes;
	}

	/**
	 * @return the originCountries
	 */
	public List<String> getOriginCountries() {
		return originCountries;
	}

	/**
	 * @return the seasons
	 */
	public List<SeasonBaseResult> getSeasons() {
		return seasons;
	}
}
