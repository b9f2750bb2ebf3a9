/*
 * Serializable read contract for a collection item: titles, poster and backdrop paths, dates,
 * rating, genres, tags, lending, format id and extended formats, plus copying, text matching and
 * updating the last-seen date.
 */
package de.belberel.android.moviecollection.db.entities;

import java.io.Serializable;
import java.util.Date;

public interface Medium extends Serializable {

	Medium cloneMedium();

	String getBackdropPath();

	Integer getCustomId();

	String getCustomRow();

	String getCustomTitle();

	Integer getDuration();

	Integer getExtendedFormats();

	int getFormatId();

	String getGenres();

	int getId();

	Date getLastSeen();

	String getLentTo();

	String getPosterPath();

	String getPosterPathToFile();

	Double getRating();

	Date getReleaseDate();

	String getSortingTitle();

	String getTags();

	String getTitle();

	boolean isPosterFilePath();

	boolean matches(String queryText);

	void setLastSeen(Date date);

}
