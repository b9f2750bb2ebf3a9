package de.belberel.android.moviecollection.net.tmdb.model;

import java.io.Serializable;

/**
 * Marker type for results that are passed around as Serializable; T is the type of their entries.
 */
public interface SerializableResult<T> extends Serializable {
}
