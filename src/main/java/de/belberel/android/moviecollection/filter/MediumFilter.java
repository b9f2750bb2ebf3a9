/*
 * Marker type shared by filters; extending Serializable lets any filter be serialized.
 */
package de.belberel.android.moviecollection.filter;

import java.io.Serializable;

public interface MediumFilter extends Serializable {
}
