/*
 * Maps stored list type codes 1 to 3 to constants; fromId scans all values and returns null for
 * any other code.
 */
package de.belberel.android.moviecollection.db.entities;

public enum ListType {
	MOVIES(1), SERIES(2), PUBLIC(3);

	final int id;

	private ListType(final int id) {
		this.id = id;
	}

	public static ListType fromId(final int id) {
		for (final ListType listType : values()) {
			if (listType.getId() == id) {
				return listType;
			}
		}
		return null;
	}

	public int getId() {
		return id;
	}
}
