package de.belberel.android.moviecollection.app;

import java.util.Date;

/**
 * Holds one movie row for display. Most fields are final, but posterPath, backdropPath and
 * position stay mutable so they can be set after construction.
 */
public class MovieData {

	public final int id;
	public final int tmdbId;
	public final String title;
	public final String originalTitle;
	public final String genres;
	public final String year;
	public final int runtime;
	public final boolean watched;
	public final String sortTitle;
	public final String overview;
	public final int listId;

	public String posterPath = null;
	public String backdropPath = null;
	public int position;

	public MovieData(final int id, final int tmdbId, final String title, final String originalTitle,
			final String sortTitle, final String genres, final Date releaseDate, final String overview,
			final String posterPath, final int runtime, final boolean watched, final String backdropPath, final int listId) {
		// Position -1 stands for "no position assigned".
		this(id, tmdbId, title, originalTitle, sortTitle, genres, releaseDate, overview, posterPath,
				runtime, watched, backdropPath,
				-1, listId);
	}

	public MovieData(final int id, final int tmdbId, final String title, final String originalTitle,
			final String sortTitle, final String genres, final Date releaseDate, final String overview,
			final String posterPath, final int runtime, final boolean watched, final String backdropPath,
			final int position, final int listId) {
		super();
		this.id = id;
		this.tmdbId = tmdbId;
		this.title = title;
		this.originalTitle = originalTitle;
		this.sortTitle = sortTitle;
		this.genres = genres;
		// Date.getYear() counts from 1900, so 113 becomes "2013". A null release date leaves year
		// null.
		this.year = releaseDate != null ? String.valueOf(releaseDate.getYear() + 1900) : null;
		this.runtime = runtime;
		this.posterPath = posterPath;
		this.watched = watched;
		this.overview = overview;
		this.backdropPath = backdropPath;
		this.position = position;
		this.listId = listId;
	}
}
