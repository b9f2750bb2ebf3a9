/*
 * Orders media by rating, with title order breaking ties. A greater rating returns -1 times the
 * factor, so ascending mode puts higher ratings first. Missing ratings (null or 0) sort after
 * rated media in both modes.
 */
package de.belberel.android.moviecollection.sorting;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.Comparator;

public class RatingComparator implements Comparator<Medium> {

	private final SortOrder	sortOrder;

	public RatingComparator() {
		sortOrder = SortOrder.ASC;
	}

	public RatingComparator(final SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(final Medium m1, final Medium m2) {
		return compareByRating(m1, m2);
	}

	public int compareByRating(final Medium m1, final Medium m2) {
		// -1 is the result when only m1 has a rating; that is the only branch that leaves it
		// unchanged.
		int result = -1;
		final int factor = sortOrder == SortOrder.ASC ? 1 : -1;
		if (m1.getRating() != null && m1.getRating() != 0 || m2.getRating() != null && m2.getRating() != 0) {
			if (m1.getRating() != null && m1.getRating() != 0) {
				if (m2.getRating() != null && m2.getRating() != 0) {
					// Ratings 8 and 5 give -1 ascending, putting 8 first, and 1 descending.
					result = m1.getRating() > m2.getRating() ? -1 * factor : m1.getRating() < m2.getRating() ? 1
							* factor : m1.getTitle().compareTo(m2.getTitle());
				}
			} else {
				result = 1;
			}
		} else {
			result = m1.getTitle().compareTo(m2.getTitle());
		}
		return result;
	}
}
