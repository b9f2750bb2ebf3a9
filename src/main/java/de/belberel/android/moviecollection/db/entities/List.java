/*
 * Read-only contract for a list: its id, name, sort position, whether it holds movies or series,
 * and its table name.
 */
package de.belberel.android.moviecollection.db.entities;

public interface List {

	int getId();

	String getName();

	int getOrder();

	boolean isMovieList();

	boolean isSeriesList();

	String getTable();

}
