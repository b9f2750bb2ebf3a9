/*
 * Holds one movie's details as read from an OMDb JSON object, built through fromJson, which maps
 * each JSON key to a constructor position. Text fields are read strictly with getString, so a
 * missing key aborts parsing with JSONException. Numbers and dates go through readInt, readDouble
 * and readDate, which fall back to -1, -1.0 or null for values such as "N/A". All fields are final
 * and set once, the getters expose a subset of them, and toString lists every one.
 */
package de.belberel.android.moviecollection.web.omdb;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OmdbDataResult implements Serializable {

    /**
     * Seven pattern letters make the month be read as text in English, e.g. "12 May
     * 2006"; any other form makes readDate return null.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd MMMMMMM yyyy", Locale.ENGLISH);

    /**
     * Always true for objects made by the constructor; fromJson does not read any response flag
     * from the JSON.
     */
    private final boolean response;
    private final String imdbId;
    /**
     * type, boxOffice and tomatoConsensus are fixed to null here, and the constructor sets
     * language to null, so no input ever fills these four and toString prints them as null.
     */
    private final String type = null;
    private final String title;
    /**
     * year, runtime and every numeric rating or count field hold -1 (or -1.0) when the JSON value
     * could not be read as a number.
     */
    private final int year;
    private final String rated;
    private final Date releaseDate;
    private final int runtime;
    private final String genre;
    private final String director;
    private final String writer;
    private final String actors;
    private final String plot;
    private final String language;
    private final String country;
    private final String awards;
    private final String poster;
    private final Date dvdRelease;
    private final String boxOffice = null;
    private final String production;
    private final String website;
    private final double imdbRating;
    private final int imdbVoteCount;
    private final int metascore;
    private final int tomatoMeter;
    private final double tomatoRating;
    private final int tomatoVoteCount;
    private final int tomatoFresh;
    private final String tomatoImage;
    private final int tomatoRotten;
    private final String tomatoConsensus = null;
    private final int tomatoUserMeter;
    private final double tomatoUserRating;
    private final int tomatoUserVoteCount;

    /**
     * Arguments are stored positionally into the field of matching meaning (directory into
     * director, dileasedOnDvd into dvdRelease, imdbVotes and the tomato review counts into the
     * vote-count fields); nothing is checked, so nulls and -1 values pass straight through.
     */
    public OmdbDataResult(String title, String imdbId, int year, String rated, int runtime, Date releaseData,
            String genre, String directory, String writer, String actors, String plot, String country,
            String awards, String poster, Date dileasedOnDvd, String production, String website, double imdbRating,
            int imdbVotes, int metascore, int tomatoMeter, double tomatoRating, int tomatoReviews, int tomatoFresh,
            String tomatoImage, int tomatoRotten, int tomatoUserMeter, double tomatoUserRating, int tomatoUserReviews) {
        super();
        this.response = true;
        this.language = null;
        this.title = title;
        this.imdbId = imdbId;
        this.year = year;
        this.rated = rated;
        this.runtime = runtime;
        this.releaseDate = releaseData;
        this.genre = genre;
        this.director = directory;
        this.writer = writer;
        this.actors = actors;
        this.plot = plot;
        this.country = country;
        this.awards = awards;
        this.poster = poster;
        this.dvdRelease = dileasedOnDvd;
        this.production = production;
        this.website = website;
        this.imdbRating = imdbRating;
        this.imdbVoteCount = imdbVotes;
        this.metascore = metascore;
        this.tomatoMeter = tomatoMeter;
        this.tomatoRating = tomatoRating;
        this.tomatoVoteCount = tomatoReviews;
        this.tomatoFresh = tomatoFresh;
        this.tomatoImage = tomatoImage;
        this.tomatoRotten = tomatoRotten;
        this.tomatoUserMeter = tomatoUserMeter;
        this.tomatoUserRating = tomatoUserRating;
        this.tomatoUserVoteCount = tomatoUserReviews;
    }

    /**
     * An absent key also ends at -1, because getString then throws inside the inner try. Periods
     * are stripped as well as commas, so "1.234" reads as 1234.
     */
    private static int readInt(JSONObject json, String field) {
        int result;
        try {
            result = json.getInt(field);
        } catch (JSONException e) {
            // values like "1,234" come as strings: strip separators and parse, -1 if that fails too
            try {
                result = Integer.parseInt(json.getString(field).replaceAll("[,.]", ""));
            } catch (Exception e2) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Argument order must follow the constructor's parameter list exactly; many neighbours share a
     * type (the String run from Genre to Poster, the int counts), so a swap would still compile
     * and misplace values. A missing key read with getString, such as Title or tomatoImage, throws
     * JSONException out of this method.
     */
    public static OmdbDataResult fromJson(JSONObject json) throws JSONException {
        return new OmdbDataResult(
                json.getString("Title"),
                json.getString("imdbID"),
                readInt(json, "Year"),
                json.getString("Rated"),
                readInt(json, "Runtime"),
                readDate(json, "Released"),
                json.getString("Genre"),
                json.getString("Director"),
                json.getString("Writer"),
                json.getString("Actors"),
                json.getString("Plot"),
                json.getString("Country"),
                json.getString("Awards"),
                json.getString("Poster"),
                readDate(json, "DVD"),
                json.getString("Production"),
                json.getString("Website"),
                readDouble(json, "imdbRating"),
                readInt(json, "imdbVotes"),
                readInt(json, "Metascore"),
                readInt(json, "tomatoMeter"),
                readDouble(json, "tomatoRating"),
                readInt(json, "tomatoReviews"),
                readInt(json, "tomatoFresh"),
                json.getString("tomatoImage"),
                readInt(json, "tomatoRotten"),
                readInt(json, "tomatoUserMeter"),
                readDouble(json, "tomatoUserRating"),
                readInt(json, "tomatoUserReviews"));

    }

    /**
     * Returns -1.0 when the key is missing or getDouble cannot turn its value into a number, e.g.
     * "N/A"; otherwise the parsed value, e.g. "7.5" gives 7.5.
     */
    private static double readDouble(JSONObject json, String field) {
        double result = -1.0;
        try {
            result = json.getDouble(field);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Returns null when the key is missing or its text does not match the dateFormat pattern, e.g.
     * "N/A"; JSON errors and parse errors are both swallowed.
     */
    private static Date readDate(JSONObject json, String string) {
        Date result = null;
        try {
            result = dateFormat.parse(json.getString(string));
        } catch (Exception e) {
        }
        return result;
    }

    public String getImdbId() {
        return imdbId;
    }

    public String getRated() {
        return rated;
    }

    public int getRuntime() {
        return runtime;
    }

    /**
     * A value of -1.0 means the rating was not readable, not a real score.
     */
    public double getImdbRating() {
        return imdbRating;
    }

    /**
     * A value of -1 means the Metascore was not a number.
     */
    public int getMetascore() {
        return metascore;
    }

    public double getTomatoRating() {
        return tomatoRating;
    }

    public String getTomatoImage() {
        return tomatoImage;
    }

    /**
     * Lists every field in declaration order, including the ones that are always null.
     */
    @Override
    public String toString() {
        return "OmdbDataResult [response=" + response + ", imdbId=" + imdbId + ", type=" + type + ", title=" + title + ", year=" + year + ", rated=" + rated + ", releaseDate=" + releaseDate + ", runtime=" + runtime + ", genre=" + genre
                + ", director=" + director + ", writer=" + writer + ", actors=" + actors + ", plot=" + plot + ", language=" + language + ", country=" + country + ", awards=" + awards + ", poster=" + poster + ", dvdRelease=" + dvdRelease + ", boxOffice=" + boxOffice
                + ", production=" + production + ", website=" + website + ", imdbRating=" + imdbRating + ", imdbVoteCount=" + imdbVoteCount + ", metascore=" + metascore + ", tomatoMeter=" + tomatoMeter + ", tomatoRating=" + tomatoRating
                + ", tomatoVoteCount=" + tomatoVoteCount + ", tomatoFresh=" + tomatoFresh + ", tomatoImage=" + tomatoImage + ", tomatoRotten=" + tomatoRotten + ", tomatoConsensus=" + tomatoConsensus + ", tomatoUserMeter=" + tomatoUserMeter
                + ", tomatoUserRating=" + tomatoUserRating + ", tomatoUserVoteCount=" + tomatoUserVoteCount + "]";
    }

}
