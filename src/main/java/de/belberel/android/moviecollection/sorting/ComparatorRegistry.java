/*
 * Maps integer sort types to shared comparator instances built once in a static block, pairing
 * each ordering with an ascending and a descending variant. getComparator returns null for any key
 * outside 0 to 13.
 */
package de.belberel.android.moviecollection.sorting;

import android.util.SparseArray;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.Comparator;

public class ComparatorRegistry {

	/**
	 * Capacity 14 matches the keys 0 to 13; append expects keys in increasing order, as the block
	 * below adds them.
	 */
	private static final SparseArray<Comparator<Medium>>	comparators	= new SparseArray<Comparator<Medium>>(14);

	// keys are the sort types; even keys ascending, odd keys descending
	static {
		comparators.append(0, new SortingTitleComparator(SortOrder.ASC));
		comparators.append(1, new SortingTitleComparator(SortOrder.DESC));
		comparators.append(2, new IdComparator(SortOrder.ASC));
		comparators.append(3, new IdComparator(SortOrder.DESC));
		comparators.append(4, new RatingComparator(SortOrder.ASC));
		comparators.append(5, new RatingComparator(SortOrder.DESC));
		comparators.append(6, new LastSeenComparator(SortOrder.ASC));
		comparators.append(7, new LastSeenComparator(SortOrder.DESC));
		comparators.append(8, new ReleaseYearComparator(SortOrder.ASC));
		comparators.append(9, new ReleaseYearComparator(SortOrder.DESC));
		comparators.append(10, new DurationComparator(SortOrder.ASC));
		comparators.append(11, new DurationComparator(SortOrder.DESC));
		comparators.append(12, new CustomIdComparator(SortOrder.ASC));
		comparators.append(13, new CustomIdComparator(SortOrder.DESC));
	}

	/**
	 * For example, sort type 5 gives a RatingComparator with DESC order. The instances are shared
	 * by every caller and hold only their final sort order.
	 */
	public static Comparator<Medium> getComparator(final int sortType) {
		return comparators.get(sortType);
	}
}
