/*
 * Reads strings out of org.json objects and arrays, turning missing or JSON null values into
 * absent results instead of errors.
 */
package de.belberel.android.moviecollection.util;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static String optString(final JSONObject jsonObject, final String key) throws JSONException {
		// A missing key and a key holding JSON null both give null.
		if (jsonObject.has(key) && !jsonObject.isNull(key)) {
			return jsonObject.getString(key);
		}
		return null;
	}

	public static void addStrings(final List<String> list, final JSONArray jsonArray) {
		// On a JSONException the loop stops and logs a warning; strings already added stay in the
		// list.
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				if (!jsonArray.isNull(i)) {
					list.add(jsonArray.getString(i));
				}
			}
		} catch (final JSONException e) {
			Log.w("JSONUtils", "Error during load data from JSONArray", e);
		}
	}

	public static void addStringsByKey(final List<String> list, final JSONArray jsonArray, final String key) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				if (!jsonArray.isNull(i)) {
					// An element that is not an object makes getJSONObject throw, ending the loop;
					// isNull is also true for a missing key, so objects without it are skipped.
					final JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject != null && !jsonObject.isNull(key)) {
						list.add(jsonObject.getString(key));
					}
				}
			}
		} catch (final JSONException e) {
			Log.w("JSONUtils", "Error during load data from JSONArray", e);
		}
	}
}
