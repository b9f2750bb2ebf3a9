/*
 * Orders media by last-seen date, with title order breaking ties. Because an earlier date returns
 * a positive value, ascending mode puts the most recently seen media first.
 */
package de.belberel.android.moviecollection.sorting;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.Comparator;

public class LastSeenComparator implements Comparator<Medium> {

	private final SortOrder	sortOrder;

	public LastSeenComparator() {
		sortOrder = SortOrder.ASC;
	}

	public LastSeenComparator(final SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(final Medium m1, final Medium m2) {
		return compareByLastSeen(m1, m2);
	}

	public int compareByLastSeen(final Medium m1, final Medium m2) {
		final int factor = sortOrder == SortOrder.ASC ? 1 : -1;
		// In ascending mode, an m1 seen earlier than m2 yields 1, so m1 sorts after m2. A missing
		// date on m1 yields 1 times the factor, placing it last ascending and first descending.
		// Both dates missing, or equal dates, fall back to title order.
		return m1.getLastSeen() == null && m2.getLastSeen() == null ? m1.getTitle().compareTo(m2.getTitle()) : m1
				.getLastSeen() == null ? 1 * factor : m2.getLastSeen() == null ? -1 * factor : m1.getLastSeen()
				.before(m2.getLastSeen()) ? 1 * factor : m1.getLastSeen().after(m2.getLastSeen()) ? -1 * factor : m1
				.getTitle().compareTo(m2.getTitle());
	}
}
