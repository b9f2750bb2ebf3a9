/*
 * Orders media by custom id, placing media without one (null or 0) after those that have it, with
 * title order breaking ties. Only the custom-id comparison follows the sort order; title ties and
 * the placement of missing ids do not.
 */
package de.belberel.android.moviecollection.sorting;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.Comparator;

public class CustomIdComparator implements Comparator<Medium> {

	private final SortOrder	sortOrder;

	public CustomIdComparator() {
		sortOrder = SortOrder.ASC;
	}

	public CustomIdComparator(final SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(final Medium m1, final Medium m2) {
		return compareByCustomId(m1, m2);
	}

	public int compareByCustomId(final Medium m1, final Medium m2) {
		// -1 is the result when only m1 has a custom id; that is the only branch that leaves it
		// unchanged.
		int result = -1;
		final int factor = sortOrder == SortOrder.ASC ? 1 : -1;
		if (m1.getCustomId() != null && m1.getCustomId() != 0 || m2.getCustomId() != null && m2.getCustomId() != 0) {
			if (m1.getCustomId() != null && m1.getCustomId() != 0) {
				if (m2.getCustomId() != null && m2.getCustomId() != 0) {
					// Custom ids 3 and 7 give -1 ascending and 1 descending; equal ids fall back
					// to comparing titles.
					result = m1.getCustomId() > m2.getCustomId() ? 1 * factor : m1.getCustomId() < m2.getCustomId() ? -1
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
