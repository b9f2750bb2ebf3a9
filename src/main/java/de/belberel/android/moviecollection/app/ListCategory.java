/*
 * Maps four negative integer codes to list categories and back, and looks up each category's
 * display name in a string array.
 */
package de.belberel.android.moviecollection.app;

import android.content.Context;

import de.belberel.android.moviecollection.R;

public enum ListCategory {

	POPULAR(-2), NOW_PLAYING(-3), TOP_RATED(-1), UPCOMING(-4);

	private int code;

	private String label = null;

	private ListCategory(final int code) {
		this.code = code;
	}

	public static ListCategory fromCode(int code) {
		switch (code) {
		case -2:
			return POPULAR;
		case -3:
			return NOW_PLAYING;
		case -4:
			return UPCOMING;
		case -1:
			return TOP_RATED;
		default:
			// Any code outside -4..-1 yields null, so callers must check the result.
			return null;
		}
	}

	public int getCode() {
		return code;
	}

	/**
	 * For example, UPCOMING (-4) reads index 0 and TOP_RATED (-1) reads index 3, so the array
	 * order must follow the codes.
	 */
	public String getLocalizedName(final Context context) {
		// codes -4..-1 map to the indices 0..3 of the names array
		return context.getResources().getStringArray(R.array.public_list_names)[code + 4];
	}
}
