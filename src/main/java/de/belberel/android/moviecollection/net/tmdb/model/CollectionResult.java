/*
 * Holds one movie collection parsed from JSON: its id, name, poster and backdrop paths, and a list
 * of member movies. parse builds the object from the scalar fields first. It then fills parts from
 * the optional "parts" array, turning each entry into a SearchMovieResult through
 * SearchMovieResult.fromJson. MovieDetails.parse calls it for a movie's belongs_to_collection
 * object.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import de.belberel.android.moviecollection.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionResult implements Serializable {

    private final int id;

    private final String name;

    private final String posterPath;

    private final String backdropPath;

    /**
     * Only parse adds to this list; a collection built through the constructor keeps it empty.
     */
    private final List<SearchMovieResult> parts = new ArrayList<SearchMovieResult>();

    public CollectionResult(int id, String name, String poster, String backdrop) {
        super();
        this.id = id;
        this.name = name;
        posterPath = poster;
        backdropPath = backdrop;
    }

    public static CollectionResult parse(JSONObject jsonObject) throws JSONException {
        // Only id is read with a throwing getter; name and both image paths go through
        // JsonUtils.optString.
        CollectionResult result = new CollectionResult(jsonObject.getInt("id"), JsonUtils.optString(jsonObject, "name"),
                JsonUtils.optString(jsonObject, "poster_path"), JsonUtils.optString(jsonObject, "backdrop_path"));
        // Both has and isNull are checked, so a missing or JSON-null parts value leaves the list
        // empty instead of failing.
        if (jsonObject.has("parts") && !jsonObject.isNull("parts")) {
            JSONArray partsArray = jsonObject.getJSONArray("parts");
            for (int i = 0; i < partsArray.length(); i++) {
                if (partsArray.isNull(i)) {
                    continue;
                }
                JSONObject partJsonObject = partsArray.getJSONObject(i);
                // A part that fails to parse is logged and dropped, so one bad entry does not lose
                // the rest; e.g. three parts with the second malformed give a two-element list.
                try {
                    result.parts.add(SearchMovieResult.fromJson(partJsonObject));
                } catch (JSONException e) {
                    Log.w("parseJsonResponseError", e.getMessage());
                }
            }
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPosterPath() {
        return posterPath;
    }

    public String getBackdropPath() {
        return backdropPath;
    }

    public List<SearchMovieResult> getParts() {
        return parts;
    }

    @Override
    public String toString() {
        return "CollectionResult [id=" + id + ", name=" + name + ", poster=" + posterPath + ", backdrop="
                + backdropPath + ", parts=" + parts + "]";
    }

}
