/*
 * Common view of movie and series search entries: id, display title, poster path and release date.
 */
package de.belberel.android.moviecollection.net.tmdb.model;

import java.io.Serializable;
import java.util.Date;

public interface SearchResult extends Serializable {
	int getId();

	String getTitle();

	String getPosterPath();

	Date getReleaseDate();
}
