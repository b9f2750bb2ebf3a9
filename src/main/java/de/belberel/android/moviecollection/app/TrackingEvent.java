/*
 * Lists tracking events, each with a fixed category, action, optional label and a value of 1L, all
 * read back through getters. Scan events carry no label. Search events use the label for the stage
 * and, for title searches, the lookup source. For example, TITLE_SEARCH_FOUND_DB carries category
 * search, action resolve_code and label found_DB.
 */
package de.belberel.android.moviecollection.app;

/**
 * Defines some basic events for tracking.
 */
public enum TrackingEvent {

	BARCODE_SCAN_INITIATED("scan", "initiated", null, 1L),
	BARCODE_SCAN_CODE_FOUND("scan", "found", null, 1L),

	TITLE_SEARCH_INITIATED_DB("search", "resolve_code", "initiated_DB", 1L),
	TITLE_SEARCH_INITIATED_EANUPC("search", "resolve_code", "initiated_UPC", 1L),
	TITLE_SEARCH_INITIATED_AMAZON("search", "resolve_code", "initiated_AZN", 1L),
	TITLE_SEARCH_INITIATED_BARCODE_FINDER("search", "resolve_code", "initiated_BFN", 1L),

	TITLE_SEARCH_FOUND_DB("search", "resolve_code", "found_DB", 1L),
	TITLE_SEARCH_FOUND_EANUPC("search", "resolve_code", "found_UPC", 1L),
	TITLE_SEARCH_FOUND_AMAZON("search", "resolve_code", "found_AZN", 1L),
	TITLE_SEARCH_FOUND_BARCODE_FINDER("search", "resolve_code", "found_BFN", 1L),

	TITLE_SEARCH_NOT_FOUND("search", "resolve_code", "not_found", 1L),

	MEDIUM_SEARCH_INITIATED("search", "medium", "initiated", 1L),
	MEDIUM_SEARCH_FOUND("search", "medium", "found", 1L),
	MEDIUM_SEARCH_NOT_FOUND("search", "medium", "not_found", 1L),
	MEDIUM_SEARCH_UNKNOWN("search", "medium", "unknown", 1L),
	;

	private TrackingEvent(final String category, final String action, final String label, final Long value) {
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
	}

	private final String	category;
	private final String	action;
	private final String	label;
	/**
	 * Boxed, so getValue returns an object; every constant supplies 1L.
	 */
	private final Long		value;

	public String getCategory() {
		return category;
	}

	public String getAction() {
		return action;
	}

	public String getLabel() {
		// Null for the two scan events.
		return label;
	}

	public Long getValue() {
		return value;
	}

}
