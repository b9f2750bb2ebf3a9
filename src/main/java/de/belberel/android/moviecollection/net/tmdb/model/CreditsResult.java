/*
 * Parses a movie's credits JSON into Character cast entries and Crew entries. parse reads the
 * "id", "cast" and "crew" keys. Each cast entry goes to Character.parse and each crew entry to
 * CrewParser.parse; null entries are skipped, and entries that fail are logged and dropped. The
 * cast is sorted by its order value before crew parsing starts, while crew keeps the array order.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.util.Log;

import de.belberel.android.moviecollection.db.entities.Character;
import de.belberel.android.moviecollection.db.entities.Crew;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditsResult implements Serializable {

    /**
     * The id taken from the top-level "id" of the credits response.
     */
    private final int tmdbId;

    private final List<Character> cast = new ArrayList<Character>();

    private final List<Crew> crew = new ArrayList<Crew>();

    public CreditsResult(int tmdbId) {
        super();
        this.tmdbId = tmdbId;
    }

    public static CreditsResult parse(JSONObject jsonObject) throws JSONException {
        CreditsResult result = new CreditsResult(jsonObject.getInt("id"));
        // getJSONArray throws if cast is missing or not an array, which fails the whole parse; a
        // single malformed entry only loses that entry.
        JSONArray castJsonArray = jsonObject.getJSONArray("cast");
        if (!JSONObject.NULL.equals(castJsonArray)) {
            for (int i = 0; i < castJsonArray.length(); i++) {
                if (castJsonArray.isNull(i)) {
                    continue;
                }
                try {
                    result.cast.add(Character.parse(castJsonArray.getJSONObject(i)));
                } catch (JSONException je) {
                    Log.w("Actor", "Error occurred during parsing", je);
                }
            }
        }
        // Sorts ascending by getOrder, so orders 2, 0, 1 come out as 0, 1, 2. Collections.sort is
        // stable, so entries with equal orders keep their array order.
        Collections.sort(result.cast, new Comparator<Character>() {
            @Override
            public int compare(Character lhs, Character rhs) {
                return lhs.getOrder() > rhs.getOrder() ? 1 : (lhs.getOrder() < rhs.getOrder() ? -1 : 0);
            }
        });
        // As with cast, a missing crew array throws. Because this happens after the cast was
        // already parsed, the partly built result is discarded.
        JSONArray crewJsonArray = jsonObject.getJSONArray("crew");
        if (!JSONObject.NULL.equals(crewJsonArray)) {
            for (int i = 0; i < crewJsonArray.length(); i++) {
                if (crewJsonArray.isNull(i)) {
                    continue;
                }
                try {
                    result.crew.add(CrewParser.parse(crewJsonArray.getJSONObject(i)));
                } catch (JSONException je) {
                    Log.w("Crew", "Error occurred during parsing", je);
                }
            }
        }
        return result;
    }

    public List<Character> getCast() {
        return cast;
    }

    public List<Crew> getCrew() {
        return crew;
    }

}
