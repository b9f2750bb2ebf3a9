/*
 * Turns a person's combined credits JSON into a list of Movie and Series entities, one for each
 * usable entry of the "cast" array. parse looks at each entry's media_type. "movie" entries become
 * Movie objects titled from title, falling back to original_title. "tv" entries become Series
 * objects titled from name, falling back to original_name. Both take the entry id as their tmdb id
 * and copy poster_path when it is present. Null entries, entries flagged adult and any other media
 * type are skipped, and a result without mediums is returned as null instead of empty.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Series;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActorCredits implements Serializable {

    /**
     * The person id read from the top-level "id", not the id of any medium.
     */
    private final int id;

    /**
     * Filled only by parse, in cast array order, mixing Movie and Series instances.
     */
    private final List<Medium> mediums = new ArrayList<Medium>();

    public ActorCredits(int id) {
        this.id = id;
    }

    public static ActorCredits parse(JSONObject jsonObject) throws JSONException {
        ActorCredits result = new ActorCredits(jsonObject.getInt("id"));
        // Only the "cast" array is read; a missing cast key makes getJSONArray throw JSONException
        // and fails the whole parse.
        JSONArray crewJsonArray = jsonObject.getJSONArray("cast");

        for (int i = 0; i < crewJsonArray.length(); i++) {
            if (crewJsonArray.isNull(i)) {
                continue;
            }

            JSONObject movieObject = crewJsonArray.getJSONObject(i);
            // A missing or JSON-null adult flag counts as not adult, so the entry is kept.
            if (!movieObject.isNull("adult")) {
                if (movieObject.getBoolean("adult")) {
                    continue;
                }
            }

            // media_type is required: a missing value throws and aborts parsing of all remaining
            // entries, unlike adult or poster_path.
            String mediaType = movieObject.getString("media_type");
            if ("movie".equalsIgnoreCase(mediaType)) {
                Movie movie = new Movie(-1);
                // The original title is set first and replaced only when a non-null localized
                // title exists; e.g. an entry whose title is null keeps its original_title.
                movie.setTitle(movieObject.getString("original_title"));
                movie.setTmdbId(movieObject.getInt("id"));
                if (!movieObject.isNull("title")) {
                    movie.setTitle(movieObject.getString("title"));
                }
                if (!movieObject.isNull("poster_path")) {
                    movie.setPosterPath(movieObject.getString("poster_path"));
                }
                result.mediums.add(movie);

            } else if ("tv".equalsIgnoreCase(mediaType)) {
                Series series = new Series(-1);
                series.setTitle(movieObject.getString("original_name"));
                series.setTmdbId(movieObject.getInt("id"));
                if (!movieObject.isNull("name")) {
                    series.setTitle(movieObject.getString("name"));
                }
                if (!movieObject.isNull("poster_path")) {
                    series.setPosterPath(movieObject.getString("poster_path"));
                }
                result.mediums.add(series);
            }

        }
        // Callers get null, not an empty ActorCredits, when every entry was skipped or the cast
        // array was empty.
        if (result.getMediums().isEmpty()) {
            return null;
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public List<Medium> getMediums() {
        return mediums;
    }

    @Override
    public String toString() {
        return "ActorCreditsResult{" + "id=" + id + ", mediums=" + Arrays.toString(mediums.toArray()) + '}';
    }

}
