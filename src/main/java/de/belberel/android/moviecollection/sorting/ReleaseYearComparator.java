/*
 * Orders media by the year of their release date, with title order breaking ties. Media without a
 * date sort after dated ones in both modes.
 */
package de.belberel.android.moviecollection.sorting;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.Comparator;

public class ReleaseYearComparator implements Comparator<Medium> {

	private final SortOrder	sortOrder;

	public ReleaseYearComparator() {
		sortOrder = SortOrder.ASC;
	}

	public ReleaseYearComparator(final SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(final Medium m1, final Medium m2) {
		return compareByReleaseYear(m1, m2);
	}

	public int compareByReleaseYear(final Medium m1, final Medium m2) {
		// 1 is kept only when m1 has no year but m2 does.
		int result = 1;
		final int factor = sortOrder == SortOrder.ASC ? 1 : -1;
		// A null release date maps to 0, which the checks below treat as having no year.
		final int ry1 = m1.getReleaseDate() != null ? m1.getReleaseDate().getYear() : 0;
		final int ry2 = m2.getReleaseDate() != null ? m2.getReleaseDate().getYear() : 0;
		if (ry1 == 0 && ry2 == 0) {
			result = m1.getTitle().compareTo(m2.getTitle());
		} else if (ry1 != 0) {
			// When both years are set, a later m1 gives 1 ascending and -1 descending; equal years
			// compare titles.
			result = ry2 == 0 ? -1 : ry1 > ry2 ? 1 * factor : ry1 < ry2 ? -1 * factor : m1.getTitle().compareTo(
					m2.getTitle());
		}
		return result;
	}
}
