/*
 * Holds the details of one movie parsed from the API's movie JSON, including its collection,
 * genres, production companies and production countries. parse first reads the fields that may
 * fail without ending the parse (release date, runtime, budget, revenue and average vote) into
 * local defaults. It then passes those and the required fields to the constructor, and finally
 * fills the three name lists. The constructor turns the text "null" into a real null for several
 * string fields. The shared date format is also used by PersonDetails.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import de.belberel.android.moviecollection.util.JsonUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetails implements Serializable {

    /**
     * Shared by MovieDetails and PersonDetails. It parses in the default time zone, so
     * "2014-05-20" becomes midnight of that day in the device's zone. Being lenient by default, it
     * rolls "2014-13-01" over to 1 January 2015.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private final int id;

    private final String imdbId;

    private final String title;

    private final String originalTitle;

    private final Date releaseDate;

    private final int runtime;

    private final String overview;

    private final int budget;

    private final int revenue;

    private final String posterPath;

    private final String backdropPath;

    private final double voteAverage;

    private final int voteCount;

    /**
     * The three name lists are filled only by parse after the constructor has run; an instance
     * made directly keeps them empty.
     */
    private final List<String> genres = new ArrayList<String>();

    private final boolean adult;

    private final String homepage;

    private final String status;

    /**
     * Null when the JSON has no belongs_to_collection value or it is JSON null.
     */
    private final CollectionResult belongsToCollection;

    private final List<String> productionCompanies = new ArrayList<String>();

    private final List<String> productionCountries = new ArrayList<String>();

    public MovieDetails(int id, String imdbId, String title, String originalTitle, Date releaseDate, int runtime,
            String overview, int budget, int revenue, double voteAverage, int voteCount, boolean adult,
            String posterPath, String backdropPath, String homepage, String status,
            CollectionResult belongsToCollection) {
        super();
        this.id = id;
        // Android's org.json getString returns the text "null" for a JSON null, so parse can hand
        // "null" to these fields; comparing against "null" turns it back into a real null. title
        // and status are stored as given.
        this.imdbId = "null".equals(imdbId) ? null : imdbId;
        this.title = title;
        this.originalTitle = "null".equals(originalTitle) ? null : originalTitle;
        this.releaseDate = releaseDate;
        this.runtime = runtime;
        this.overview = "null".equals(overview) ? null : overview;
        this.budget = budget;
        this.revenue = revenue;
        this.voteAverage = voteAverage;
        this.voteCount = voteCount;
        this.adult = adult;
        this.homepage = "null".equals(homepage) ? null : homepage;
        this.status = status;
        this.posterPath = "null".equals(posterPath) ? null : posterPath;
        this.backdropPath = "null".equals(backdropPath) ? null : backdropPath;
        this.belongsToCollection = belongsToCollection;

    }

    public static MovieDetails parse(JSONObject jsonObject) throws JSONException {
        // A JSON-null release_date arrives as "null" and an empty one as "". Both fail to parse
        // and leave the date null. A missing key throws JSONException, which this catch does not
        // cover.
        Date releaseDate = null;
        try {
            releaseDate = dateFormat.parse(jsonObject.getString("release_date"));
        } catch (ParseException pe) {
            Log.w("releaseYear", pe.getMessage());
        }

        // runtime, budget, revenue and the average vote fall back to 0 when missing or not
        // numeric, because the JSONException is swallowed; e.g. a JSON-null runtime gives 0.
        int runtime = 0;
        try {
            runtime = jsonObject.getInt("runtime");
        } catch (JSONException je) {

        }
        int budget = 0;
        try {
            budget = jsonObject.getInt("budget");
        } catch (JSONException je) {

        }
        int revenue = 0;
        try {
            revenue = jsonObject.getInt("revenue");
        } catch (JSONException je) {

        }
        double averageVote = 0;
        try {
            averageVote = jsonObject.getDouble("vote_average");
        } catch (JSONException je) {

        }
        // id, vote_count, adult and every string key read here are required: a missing one throws
        // JSONException out of parse. The collection is parsed only when belongs_to_collection is
        // present and not null, and is null otherwise.
        MovieDetails result = new MovieDetails(jsonObject.getInt("id"), jsonObject.getString("imdb_id"),
                jsonObject.getString("title"), jsonObject.getString("original_title"), releaseDate, runtime,
                jsonObject.getString("overview"), budget, revenue, averageVote, jsonObject.getInt("vote_count"),
                jsonObject.getBoolean("adult"), jsonObject.getString("poster_path"),
                jsonObject.getString("backdrop_path"), jsonObject.getString("homepage"),
                jsonObject.getString("status"), jsonObject.has("belongs_to_collection")
                        && !jsonObject.isNull("belongs_to_collection") ? CollectionResult.parse(jsonObject
                        .getJSONObject("belongs_to_collection")) : null);

        // Filled via JsonUtils.addStringsByKey using the "name" key. The three arrays are
        // required, and a missing one throws after the object was already built, discarding it.
        JsonUtils.addStringsByKey(result.genres, jsonObject.getJSONArray("genres"), "name");
        JsonUtils.addStringsByKey(result.productionCompanies, jsonObject.getJSONArray("production_companies"), "name");
        JsonUtils.addStringsByKey(result.productionCountries, jsonObject.getJSONArray("production_countries"), "name");
        return result;
    }

    public int getId() {
        return id;
    }

    public String getImdbId() {
        return imdbId;
    }

    public String getTitle() {
        return title;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public int getRuntime() {
        return runtime;
    }

    public String getOverview() {
        return overview;
    }

    public int getBudget() {
        return budget;
    }

    public int getRevenue() {
        return revenue;
    }

    public String getPosterPath() {
        return posterPath;
    }

    public String getBackdropPath() {
        return backdropPath;
    }

    public double getVoteAverage() {
        return voteAverage;
    }

    public List<String> getGenres() {
        return genres;
    }

    public String getHomepage() {
        return homepage;
    }

    public String getStatus() {
        return status;
    }

    public CollectionResult getBelongsToCollection() {
        return belongsToCollection;
    }

    public List<String> getProductionCompanies() {
        return productionCompanies;
    }

    public List<String> getProductionCountries() {
        return productionCountries;
    }

}
