/*
 * Orders media by duration, placing media without one (null or 0) after those that have it, with
 * title order breaking ties. Only the duration comparison follows the sort order; title ties and
 * the placement of missing durations do not.
 */
package de.belberel.android.moviecollection.sorting;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.Comparator;

public class DurationComparator implements Comparator<Medium> {

	private final SortOrder	sortOrder;

	public DurationComparator() {
		sortOrder = SortOrder.ASC;
	}

	public DurationComparator(final SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(final Medium m1, final Medium m2) {
		return compareByDuration(m1, m2);
	}

	public int compareByDuration(final Medium m1, final Medium m2) {
		// -1 is the result when only m1 has a duration; that is the only branch that leaves it
		// unchanged.
		int result = -1;
		final int factor = sortOrder == SortOrder.ASC ? 1 : -1;
		if (m1.getDuration() != null && m1.getDuration() != 0 || m2.getDuration() != null && m2.getDuration() != 0) {
			if (m1.getDuration() != null && m1.getDuration() != 0) {
				if (m2.getDuration() != null && m2.getDuration() != 0) {
					// Durations 90 and 120 give -1 ascending and 1 descending; equal durations
					// fall back to comparing titles.
					result = m1.getDuration() > m2.getDuration() ? 1 * factor : m1.getDuration() < m2.getDuration() ? -1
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
