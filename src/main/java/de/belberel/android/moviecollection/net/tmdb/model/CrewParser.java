/*
 * Converts one crew JSON object into a Crew entity, mapping a missing or JSON-null name,
 * department, job or profile_path to null while requiring id.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import de.belberel.android.moviecollection.db.entities.Crew;

import org.json.JSONException;
import org.json.JSONObject;

public class CrewParser {

    public static Crew parse(JSONObject crewJsonItem) throws JSONException {
        // isNull is true both for an absent key and for JSON null, so either case yields null
        // instead of the text "null".
        String name = crewJsonItem.isNull("name") ? null : crewJsonItem.getString("name");
        String department = crewJsonItem.isNull("department") ? null : crewJsonItem.getString("department");
        String job = crewJsonItem.isNull("job") ? null : crewJsonItem.getString("job");
        String profilePath = crewJsonItem.isNull("profile_path") ? null : crewJsonItem.getString("profile_path");
        return new Crew(crewJsonItem.getInt("id"), name, department, job, profilePath);
    }
}
