/*
 * Describes a movie collection and its member movies, along with a timestamp of when the object
 * was built. It is made either from stored values directly or from a CollectionResult, in which
 * case each part becomes a Movie.
 */
package de.belberel.android.moviecollection.db.entities;

import de.belberel.android.moviecollection.net.tmdb.model.CollectionResult;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMovieResult;

import java.io.Serializable;
import java.util.ArrayList;

public class Collection implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * The cover argument is kept in the poster field and returned by getCover. The movie list
	 * starts empty with this constructor.
	 */
	public Collection(final int id, final long ts, final String name, final String cover, final String backdrop) {
		this.id = id;
		this.ts = ts;
		this.name = name;
		this.poster = cover;
		this.backdrop = backdrop;
	}

	/**
	 * ts is set to the current time in milliseconds, and movies are added in the order getParts
	 * returns them.
	 */
	public Collection(final CollectionResult collectionResult) {
		this(collectionResult.getId(), System.currentTimeMillis(), collectionResult.getName(), collectionResult.getPosterPath(), collectionResult
				.getBackdropPath());
		for (final SearchMovieResult movieResult : collectionResult.getParts()) {
			this.movies.add(new Movie(movieResult));
		}
	}

	public String getBackdrop() {
		return this.backdrop;
	}

	public String getCover() {
		return this.poster;
	}

	public int getId() {
		return this.id;
	}

	/**
	 * Returns the field itself, so anything a caller adds to this list changes this collection.
	 */
	public java.util.List<Movie> getMovies() {
		return this.movies;
	}

	public String getName() {
		return this.name;
	}

	public long getTs() {
		return this.ts;
	}

	@Override
	public String toString() {
		return "Collection [id=" + this.id + ", name=" + this.name + ", cover=" + this.poster + ", backdrop=" + this.backdrop + ", moviesCount="
				+ this.movies.size() + "]";
	}

	private final int id;
	private final long ts;
	private final String name;
	private final String poster;
	private final String backdrop;
	private final java.util.List<Movie> movies = new ArrayList<Movie>();

}
