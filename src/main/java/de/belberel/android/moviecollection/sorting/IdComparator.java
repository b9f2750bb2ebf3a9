/*
 * Orders media by numeric id, ascending or descending, returning 0 for equal ids.
 */
package de.belberel.android.moviecollection.sorting;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.Comparator;

public class IdComparator implements Comparator<Medium> {

	private final SortOrder	sortOrder;

	public IdComparator() {
		sortOrder = SortOrder.ASC;
	}

	public IdComparator(final SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(final Medium m1, final Medium m2) {
		return compareById(m1, m2);
	}

	public int compareById(final Medium m1, final Medium m2) {
		final int factor = sortOrder == SortOrder.ASC ? 1 : -1;
		// Ids 2 and 9 give -1 ascending and 1 descending.
		return m1.getId() > m2.getId() ? 1 * factor : m1.getId() < m2.getId() ? -1 * factor : 0;
	}
}
