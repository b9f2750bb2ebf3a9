/*
 * Collects a movie's poster and backdrop images from an images JSON response as ImageInfo lists.
 * parse tolerates gaps: the id defaults to -1 when absent and each array is optional. Null or
 * malformed entries are left out, while the others are kept in array order.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieImagesResult implements Serializable {

    private final int tmdbId;

    private final List<ImageInfo> posters = new ArrayList<ImageInfo>();

    private final List<ImageInfo> backdrops = new ArrayList<ImageInfo>();

    public MovieImagesResult(int tmdbId) {
        this.tmdbId = tmdbId;
    }

    public static MovieImagesResult parse(JSONObject jsonObject) throws JSONException {
        // A response without "id" gives tmdbId -1, but an id that is present and not numeric still
        // throws.
        MovieImagesResult result = new MovieImagesResult(jsonObject.has("id") ? jsonObject.getInt("id") : -1);
        // Both has and isNull are checked, so a missing or JSON-null posters value leaves the list
        // empty.
        if (jsonObject.has("posters") && !jsonObject.isNull("posters")) {
            JSONArray postersJsonArray = jsonObject.getJSONArray("posters");
            for (int i = 0; i < postersJsonArray.length(); i++) {
                if (postersJsonArray.isNull(i)) {
                    continue;
                }
                // With three posters of which one lacks width, the list ends up with two entries,
                // and parsing continues with the next element.
                try {
                    result.posters.add(ImageInfo.parse(postersJsonArray.getJSONObject(i)));
                } catch (Exception e) {
                    // malformed entries are skipped
                }
            }
        }
        // Backdrops follow the same rules, independently of how the posters fared.
        if (jsonObject.has("backdrops") && !jsonObject.isNull("backdrops")) {
            JSONArray backdropsJsonArray = jsonObject.getJSONArray("backdrops");
            for (int i = 0; i < backdropsJsonArray.length(); i++) {
                if (backdropsJsonArray.isNull(i)) {
                    continue;
                }
                try {
                    result.backdrops.add(ImageInfo.parse(backdropsJsonArray.getJSONObject(i)));
                } catch (Exception e) {
                    // malformed entries are skipped
                }

            }
        }
        return result;
    }

    public int getTmdbId() {
        return tmdbId;
    }

    public List<ImageInfo> getPosters() {
        return posters;
    }

    public List<ImageInfo> getBackdrops() {
        return backdrops;
    }

    @Override
    public String toString() {
        // Reports only the list sizes, not the images themselves.
        return "MovieImagesResult [tmdbId=" + tmdbId + ", postersSize=" + posters.size() + ", backdropsSize="
                + backdrops.size() + "]";
    }
}
