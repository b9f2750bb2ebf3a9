/*
 * Holds what every movie list adapter shares: two image loaders, poster sizing and display
 * options, and the fast-scroll section index. setPosterSize must run before a subclass uses
 * imageUrlPrefix, posterHeight, the cover resource ids or displayOptions. updateSectionIndexer
 * builds sections, alphaIndexer and sectionIndexer from the items present at call time, so it has
 * to run again after the data changes. The three SectionIndexer methods only read those
 * structures.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.sorting.SortOrder;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.DiskImageLoader;
import de.belberel.android.moviecollection.util.ImageLoaderHelper;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for movie list adapters, with an optional fast-scroll index by the upper-cased first letter
 * of the sorting title.
 */
@SuppressLint("DefaultLocale")
public abstract class BaseMovieListAdapter extends ArrayAdapter<MovieData>
		implements SectionIndexer {

	protected final int layoutRes;
	final Activity activity;

	/**
	 * Placeholder drawable ids picked for the current poster width by setPosterSize.
	 */
	int loadingCoverResId;
	int noCoverResId;

	private boolean sectionsEnabled;

	/**
	 * Upper-cased first letter to the lowest position whose sorting title starts with it.
	 */
	private Map<String, Integer> alphaIndexer;
	/**
	 * Position to index in sections; positions with no first letter have no entry.
	 */
	private SparseIntArray sectionIndexer;
	/**
	 * With sections enabled, the sorted distinct letters; when disabled, one "-" per item.
	 */
	private String[] sections;

	private final ImageLoader imageLoader;
	private final DiskImageLoader alternativeLoader;

	int posterSize;
	int posterHeight;

	protected String imageUrlPrefix = "";

	protected DisplayImageOptions displayOptions;

	public BaseMovieListAdapter(final Activity activity, final int rowItemRes,
			final List<MovieData> data) {

		super(activity, rowItemRes, data);

		layoutRes = rowItemRes;
		this.activity = activity;
		imageLoader = ImageLoaderHelper.getImageLoader(activity);
		alternativeLoader = ImageLoaderHelper.getDiskLoader(activity);
	}

	/**
	 * Public lists load images through the disk loader; every other list uses the regular image
	 * loader.
	 */
	public ImageLoader getImageLoader() {
		return CurrentMediumList.getInstance().isPublicList() ? alternativeLoader
				: imageLoader;
	}

	public void setPosterSize(final int posterSize) {
		this.posterSize = posterSize;
		this.imageUrlPrefix = MCContext.getMediaRepository().getPosterUrlForWidth(posterSize);
		// Posters are drawn 1.45 times as tall as wide, truncated: width 342 gives 342 * 1.45 =
		// 495.9, so height 495.
		posterHeight = (int) (posterSize * 1.45);
		loadingCoverResId = AppSettings.getLoadingCoverResId(this.posterSize);
		noCoverResId = AppSettings.getNoCoverResId(this.posterSize);

		// Failed loads and empty URIs both show the no-cover image; bitmaps use RGB_565 and are
		// cached in memory and on disk, and fade in over 200 ms when they come from network or
		// disk but not from memory.
		displayOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(noCoverResId).showImageForEmptyUri(noCoverResId)
				.cacheInMemory(true).cacheOnDisk(true).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(200, true, true, false))
				.build();
	}

	public void updateSectionIndexer(final boolean enable,
			final SortOrder sortOrder) {
		sectionsEnabled = enable;

		if (Threshold.reachesLimit(Log.VERBOSE)) {
			Log.v("BaseMovieListAdapter", "update section indexer. enabled="
					+ enable);
		}

		// One "-" per item, so getSections has as many entries as there are rows.
		if (!sectionsEnabled) {
			sections = new String[getCount()];

			for (int i = 0; i < getCount(); i++) {
				sections[i] = "-";
			}
		} else {
			alphaIndexer = new HashMap<String, Integer>();
			sectionIndexer = new SparseIntArray();
			final int items = getCount();

			// Walking from the end lets smaller positions overwrite larger ones, so each letter
			// keeps its first position: "Alien" at 0, "Avatar" at 1 and "Brazil" at 2 leave A→0
			// and B→2.
			for (int i = items - 1; i >= 0; i--) {
				final MovieData md = getItem(i);
				// Null and empty titles get no letter. Their positions also get
				// no sectionIndexer entry, so a lookup for them returns 0.
				if (md.sortingTitle != null && md.sortingTitle.length() > 0) {
					alphaIndexer.put(md.sortingTitle.substring(0, 1)
							.toUpperCase(), i);
				}
			}

			final Set<String> sectionLetters = alphaIndexer.keySet();
			final List<String> sectionList = new ArrayList<String>(
					sectionLetters);

			// Letters sort by String.compareTo for ascending order, and the sign is flipped for
			// any other order so the letters run Z to A.
			Collections.sort(sectionList,
					new Comparator<String>() {
						@Override
						public int compare(final String lhs,
								final String rhs) {
							final int compare = lhs.compareTo(rhs);
							return compare
									* (sortOrder == SortOrder.ASC ? 1 : -1);
						}
					});

			sections = new String[sectionList.size()];
			sectionList.toArray(sections);

			// Finds each titled position's letter in sections by linear search and stores that
			// section index, for example "Avatar" at 1 with sections A, B stores 1→0.
			for (int i = items - 1; i >= 0; i--) {
				final MovieData md = getItem(i);
				if (md.sortingTitle != null && md.sortingTitle.length() > 0) {
					String firstLetter = md.sortingTitle.substring(0, 1)
							.toUpperCase();

					int j = 0;
					for (j = 0; j < sections.length; j++) {
						if (sections[j].equalsIgnoreCase(firstLetter)) {
							break;
						}
					}
					if (j >= sections.length) {
						j = 0;
					}
					sectionIndexer.put(i, j);
				}

			}
		}
	}

	public DiskImageLoader getAlternativeLoader() {
		return alternativeLoader;
	}

	/**
	 * Disabled sections return the index unchanged; enabled ones clamp an index past the end to
	 * the last section and return that letter's first position, so index 5 with A, B maps to "B"
	 * and then position 2.
	 */
	@Override
	public int getPositionForSection(final int sectionIndex) {
		int returnPos = sectionIndex;

		if (sectionsEnabled) {
			if (sections.length == 0) {
				returnPos = 0;
			} else {
				if (sectionIndex >= sections.length) {
					returnPos = sections.length - 1;
				}
				String letter = sections[returnPos];
				returnPos = alphaIndexer.get(letter);
			}
		}
		return returnPos;
	}

	/**
	 * Disabled sections return the position unchanged; enabled ones compare the position with the
	 * number of stored entries and return sections.length at or beyond that count.
	 */
	@Override
	public int getSectionForPosition(final int position) {
		int returnPos = position;
		if (sectionsEnabled) {
			returnPos = position < sectionIndexer.size() ? sectionIndexer
					.get(position) : sections.length;
		}

		return returnPos;
	}

	/**
	 * Returns the adapter's own array, which is null until updateSectionIndexer first runs.
	 */
	@Override
	public Object[] getSections() {
		return sections;
	}
}
