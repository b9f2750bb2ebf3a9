/*
 * Shared base for media that adds date packing and handling of poster paths marked with a "file:"
 * prefix, built only on getPosterPath.
 */
package de.belberel.android.moviecollection.db.entities;

import java.util.Date;

public abstract class MediumBase implements Medium {

	private static final long serialVersionUID = 782407062932913406L;

	public static final long RELEASE_DATE_MULTIPLICATOR = 10000L;
	public static final String ACTOR_CHARACTER_DELIMITER = "#";

	public static final String PREFIX_IS_FILE = "file:";

	/**
	 * Stores dates at 10-second resolution: 1,500,000,000,000 ms becomes 150,000,000, and a null
	 * date stays null.
	 */
	public static Integer getDateInt(final Date date) {
		if (date != null) {
			return (int) (date.getTime() / RELEASE_DATE_MULTIPLICATOR);
		} else {
			return null;
		}
	}

	@Override
	public String getPosterPathToFile() {
		if (getPosterPath() != null) {
			if (isPosterFilePath()) {
				// replace removes every occurrence of the prefix, not only the leading one.
				return getPosterPath().replace(PREFIX_IS_FILE, "");
			} else {
				return getPosterPath();
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean isPosterFilePath() {
		return getPosterPath() != null && getPosterPath().startsWith(PREFIX_IS_FILE);
	}
}
