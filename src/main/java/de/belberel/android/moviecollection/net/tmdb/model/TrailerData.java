/*
 * Holds one trailer's name, type, size and source, built either from a JSON object or from a bare
 * source string. Both paths go through a constructor that rejects an empty source with
 * JSONException. fromJson lets that exception through, while fromSource swallows it and returns
 * null.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class TrailerData implements Serializable {

	public enum TrailerType {
		TRAILER, TEASER, FEATURETTE, CLIP, UNKNOWN;
	}

	private final String		name;
	private final TrailerType	type;
	private final String			size;

	private final String			source;

	public static TrailerData fromSource(final String source) {
		TrailerData result = null;
		try {
			// Uses the defaults name "Trailer", type TRAILER and an empty size.
			result = new TrailerData("Trailer", TrailerType.TRAILER, "", source);
		} catch (JSONException e) {
			// ignore
		}

		return result;
	}

	/**
	 * getString throws JSONException for a missing key, so all four keys are required.
	 */
	public static TrailerData fromJson(final JSONObject jsonObject) throws JSONException {
		return new TrailerData(jsonObject.getString("name"), parseType(jsonObject.getString("type")), jsonObject
				.getString("size"), jsonObject.getString("source"));
	}

	@SuppressLint("DefaultLocale")
	private static TrailerType parseType(final String type) {
		// Matching ignores case by upper-casing first, so "Teaser" gives TEASER. Empty text gives
		// UNKNOWN, and unrecognised text is logged and also gives UNKNOWN.
		if (!TextUtils.isEmpty(type)) {
			try {
				return TrailerType.valueOf(type.toUpperCase());
			} catch (Exception e) {
				Log.e("TrailerData", "TrailerType", e);
			}
		}
		return TrailerType.UNKNOWN;
	}

	private TrailerData(final String name, final TrailerType type, final String size, final String source)
			throws JSONException {
		super();
		// An empty or null source is refused, so every instance has a source.
		if (TextUtils.isEmpty(source)) {
			throw new JSONException("source is empty");
		}
		this.name = name;
		this.type = type;
		this.size = size;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "TrailerData [name=" + name + ", source=" + source + ", size=" + size + ", type=" + type + "]";
	}
}
