package de.belberel.android.moviecollection.net.tmdb.model;

import java.io.Serializable;

/**
 * Marker type for results that are passed around as Serializable.
 */
public interface SerializableResult extends Serializable {
}
