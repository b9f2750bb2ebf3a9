/*
 * Orders media by sorting title, ignoring case by upper-casing both sides, and flips the sign for
 * descending order.
 */
package de.belberel.android.moviecollection.sorting;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.Comparator;

public class SortingTitleComparator implements Comparator<Medium> {

	private final SortOrder	sortOrder;

	public SortingTitleComparator() {
		sortOrder = SortOrder.ASC;
	}

	public SortingTitleComparator(final SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(final Medium m1, final Medium m2) {
		return compareBySortingTitle(m1, m2);
	}

	public int compareBySortingTitle(final Medium m1, final Medium m2) {
		final int factor = sortOrder == SortOrder.ASC ? 1 : -1;
		// "alpha" and "Beta" compare as ALPHA and BETA, giving a negative result ascending and a
		// positive one descending.
		return m1.getSortingTitle().toUpperCase().compareTo(m2.getSortingTitle().toUpperCase()) * factor;
	}

	/**
	 * Among these comparators, only this one exposes its direction.
	 */
	public SortOrder getSortOrder() {
		return sortOrder;
	}
}
