/*
 * Holds one person's details parsed from the API's person JSON. parse first turns birthday and
 * deathday into epoch milliseconds, using the shared yyyy-MM-dd format from MovieDetails and
 * falling back to null on any failure. It then reads the remaining fields, mapping JSON-null
 * strings to null, and passes everything to the constructor.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetails implements Serializable {

    private final String imdbId;

    private final int id;

    private final String name;

    private final String profilePath;

    private final boolean adult;

    /**
     * Milliseconds since the epoch at midnight of the date in the default time zone, or null when
     * the date is absent or unparsable.
     */
    private final Long birthday;

    private final Long deathday;

    private final String placeOfBirth;

    private final String biography;

    /**
     * popularity and gender are boxed from the primitive constructor arguments, so they are never
     * null when built through the constructor.
     */
    private final Double popularity;

    private final Integer gender;

    private final String homepage;

    public PersonDetails(int id, String imdbId, String name, String profilePath, boolean adult, Long birthday,
            Long deathday, String placeOfBirth, String biography, double popularity, int gender, String homepage) {
        super();
        this.imdbId = imdbId;
        this.id = id;
        this.name = name;
        this.profilePath = profilePath;
        this.adult = adult;
        this.birthday = birthday;
        this.deathday = deathday;
        this.placeOfBirth = placeOfBirth;
        this.biography = biography;
        this.popularity = popularity;
        this.gender = gender;
        this.homepage = homepage;
    }

    public static PersonDetails parse(JSONObject jsonObject) throws JSONException {
        Long birthday;
        // Any exception counts as no date: a missing key, a JSON null read as "null", or a
        // malformed value. With a UTC default zone, "1970-01-02" gives 86400000.
        try {
            birthday = MovieDetails.dateFormat.parse(jsonObject.getString("birthday")).getTime();
        } catch (Exception e) {
            Log.w("birthDate", e.getMessage());
            birthday = null;
        }
        Long deathday;
        try {
            deathday = MovieDetails.dateFormat.parse(jsonObject.getString("deathday")).getTime();
        } catch (Exception e) {
            Log.w("deathDay", e.getMessage());
            deathday = null;
        }
        // id, adult, popularity and gender are required and throw JSONException when missing. The
        // string fields are guarded with isNull, so absent or JSON-null values become null rather
        // than the text "null".
        PersonDetails result = new PersonDetails(jsonObject.getInt("id"), jsonObject.isNull("imdb_id") ? null
                : jsonObject.getString("imdb_id"), jsonObject.isNull("name") ? null : jsonObject.getString("name"),
                jsonObject.isNull("profile_path") ? null : jsonObject.getString("profile_path"),
                jsonObject.getBoolean("adult"), birthday, deathday,
                jsonObject.isNull("place_of_birth") ? null : jsonObject.getString("place_of_birth"),
                jsonObject.isNull("biography") ? null : jsonObject.getString("biography"),
                jsonObject.getDouble("popularity"), jsonObject.getInt("gender"),
                jsonObject.isNull("homepage") ? null : jsonObject.getString("homepage"));
        return result;
    }

    public int getId() {
        return id;
    }

    public String getImdbId() {
        return imdbId;
    }

    public String getName() {
        return name;
    }

    public String getProfilePath() {
        return profilePath;
    }

    public Long getBirthday() {
        return birthday;
    }

    public Long getDeathday() {
        return deathday;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getBiography() {
        return biography;
    }

    public String getHomepage() {
        return homepage;
    }

}
