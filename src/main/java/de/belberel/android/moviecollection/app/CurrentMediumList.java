/*
 * Keeps one process-wide instance holding the loaded medium list, the list entity it belongs to,
 * the active sort comparator and the active filter, plus a derived filtered list. setMediums and
 * updateMedium sort the full list and then rebuild the filtered list through applyFilter.
 * applyFilter runs each medium through the filter, or copies all of them when the filter is empty.
 * resetFilter installs a fresh filter and refills the filtered list directly from the full list.
 */
package de.belberel.android.moviecollection.app;

import android.util.Log;

import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.filter.FilterBuilder;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the state of the current medium list, its ID and filter related stuff.
 */
public class CurrentMediumList {

	private final static CurrentMediumList instance = new CurrentMediumList();

	/**
	 * Null until setMediums is called; clearMediums, isMediumListEmpty, updateMedium and
	 * resetFilter check for that.
	 */
	private List<Medium> mediums = null;
	/**
	 * Cleared and refilled in place, so a reference obtained from getFilteredMediums sees every
	 * later rebuild.
	 */
	private final List<Medium> filteredMediums = new ArrayList<Medium>();

	private Comparator<Medium> sorter;
	private ListEntity currentList = null;
	private FilterBuilder filter;

	private CurrentMediumList() {
		filter = FilterBuilder.builder();
	}

	public static CurrentMediumList getInstance() {
		return instance;
	}

	/**
	 * True only for a movie list whose id equals the id of the Movie's source list; series lists
	 * are accepted separately in updateMedium.
	 */
	private boolean belongsToCurrentList(final Medium medium) {
		final boolean correctMedium = medium instanceof Movie;

		return isMovieList() && correctMedium && currentList != null
				&& Movie.class.cast(medium).getSourceList() != null
				&& currentList.getId() == Movie.class.cast(medium).getSourceList().getId();
	}

	public static void clearMediums() {
		final CurrentMediumList instance = CurrentMediumList.getInstance();
		final List<Medium> mediums = instance.getMediums();
		if (mediums != null) {
			mediums.clear();
		}
	}

	public static boolean isMediumListEmpty() {
		final CurrentMediumList instance = CurrentMediumList.getInstance();
		final List<Medium> mediums = instance.getMediums();
		// A list that was never set counts as empty.
		return mediums != null ? mediums.isEmpty() : true;
	}

	public void setCurrentList(final ListEntity currentList) {
		this.currentList = currentList;
	}

	public void updateMedium(final Medium medium) {
		final long bt = System.currentTimeMillis();
		try {
			if (mediums != null) {
				// Series lists accept any medium, but movie lists accept only media from that same
				// list; any other medium is logged and dropped.
				if (isSeriesList() || belongsToCurrentList(medium)) {
					// index stops at the position of the removed match, or reaches the list size
					// when no id matches, so the medium either replaces its old entry in place or
					// is appended. For example, a match at position 3 is removed and the new
					// medium is inserted at 3.
					int index = 0;

					final Iterator<Medium> iterator = mediums.iterator();
					while (iterator.hasNext()) {
						final Medium origin = iterator.next();
						if (origin.getId() == medium.getId()) {
							if (Threshold.reachesLimit(Log.DEBUG)) {
								Log.d("CurrentMediumList", "found medium to update in list " + medium);
							}

							iterator.remove();
							break;
						}
						index++;
					}
					mediums.add(index, medium);
					// sortMediums already reapplies the filter when a sorter is set; the next call
					// covers the case where no sorter exists.
					sortMediums();
					applyFilter(filter);
				} else {
					Log.w("CurrentMediumList", "Cannot update movie in list 'cos it is the wrong list. [" + medium
							+ "]");
				}
			}
		} catch (Exception e) {
			// Exceptions are logged, not rethrown, so callers never see a failed update.
			Log.w("CurrentMediumList", "updateMediumList", e);
		}
		if (Threshold.reachesLimit(Log.VERBOSE)) {
			Log.v("CurrentMediumList", "updateMediumList runtime=" + (System.currentTimeMillis() - bt) + "ms");
		}
	}

	/**
	 * Applies the filter to the current list.
	 */
	public synchronized void applyFilter(final FilterBuilder filter) {
		filterMediums(filter, getMediums());
	}

	public synchronized void filterMediums(final FilterBuilder filter, final List<Medium> mediums) {
		final long bt = System.currentTimeMillis();

		// For a non-empty filter, filter.filter receives each medium together with the target
		// list. An empty filter copies every medium unchanged.
		final boolean hasFilterItems = !filter.isEmpty();
		filteredMediums.clear();

		if (hasFilterItems) {
			for (final Medium movie : mediums) {
				filter.filter(movie, filteredMediums);
			}
			if (Threshold.reachesLimit(Log.DEBUG)) {
				Log.d("CurrentMediumList", "filtered mediums -> runtime:" + (System.currentTimeMillis() - bt) + "ms.");
			}
		} else {
			filteredMediums.addAll(mediums);
		}

		// The filter passed in becomes the current one, which later sorting and updates reuse.
		this.filter = filter;
	}

	public void setSorter(final Comparator<Medium> sorter) {
		this.sorter = sorter;
	}

	/**
	 * Sets the medium data.
	 */
	public void setMediums(final List<Medium> mediums) {
		// The list is kept by reference, so sorting and updateMedium also change the caller's
		// list.
		this.mediums = mediums;
		sortMediums();
		applyFilter(filter);
	}

	public boolean isMovieList() {
		return currentList != null && currentList.getListType() == ListType.MOVIES.getId();
	}

	/**
	 * @return the seriesList
	 */
	public boolean isSeriesList() {
		return currentList != null && currentList.getListType() == ListType.SERIES.getId();
	}

	/**
	 * @return the publicList
	 */
	public boolean isPublicList() {
		// Unlike the other type checks, having no current list counts as public.
		return currentList == null || currentList.getListType() == ListType.PUBLIC.getId();
	}

	/**
	 * Requires a current list, because currentList is dereferenced without a null check.
	 */
	public int getListId() {
		return currentList.getId();
	}

	/**
	 * @return the table name
	 */
	public String getTableName() {
		return currentList.getListTableName();
	}

	public String getListName() {
		return currentList.getListName();
	}

	/**
	 * Returns the list type as defined in {@link ListType}.
	 * 
	 * @return the list type
	 */
	public int getListType() {
		return currentList.getListType();
	}

	public List<Medium> getMediums() {
		return mediums;
	}

	public List<Medium> getFilteredMediums() {
		return filteredMediums;
	}

	public ListEntity getCurrentList() {
		return currentList;
	}

	/**
	 * @return the sorter
	 */
	public Comparator<Medium> getSorter() {
		return sorter;
	}

	public void sortMediums() {
		if (Threshold.reachesLimit(Log.DEBUG)) {
			Log.d("CurrentMediumList", "sortList. sorter=" + sorter);
		}
		if (sorter != null) {
			// Exceptions from sorting, including one caused by a null list, are swallowed, and the
			// filter is then not reapplied.
			try {
				Collections.sort(getMediums(), getSorter());
				applyFilter(filter);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * @return the current filter
	 */
	public FilterBuilder getFilter() {
		return filter;
	}

	/**
	 * Resets the filter.
	 */
	public void resetFilter() {
		if (Threshold.reachesLimit(Log.DEBUG)) {
			Log.d("CurrentMediumList", "reset filter");
		}
		// The filtered list is refilled with every medium without consulting the new filter.
		filter = FilterBuilder.builder();
		this.filteredMediums.clear();
		if (mediums != null) {
			this.filteredMediums.addAll(getMediums());
		}
	}

}
