/*
 * Orders list entities by their order value, smallest first, returning 0 for equal values; unlike
 * the medium comparators it has no descending mode.
 */
package de.belberel.android.moviecollection.sorting;

import de.belberel.android.moviecollection.db.entities.ListEntity;

import java.util.Comparator;

public class ListOrderComparator implements Comparator<ListEntity> {
	
	@Override
	public int compare(final ListEntity l1, final ListEntity l2) {
		return compareByOrder(l1, l2);
	}

	public int compareByOrder(final ListEntity l1, final ListEntity l2) {
		return l1.getOrder() > l2.getOrder() ? 1 : l1.getOrder() < l2.getOrder() ? -1 : 0;
	}

}
