/*
 * Carries the values of one movie row as public fields; the constructors copy their arguments,
 * except that the release date is reduced to a year string and the shorter constructor passes -1
 * as the icon id.
 */
package de.belberel.android.moviecollection.app;

import java.util.Date;

/**
 * Holds one movie row for display. Most fields are final, but lastSeen, highlightText and
 * iconResId stay mutable so they can be set after construction.
 */
public class MovieData {

	public final int id;
	public final int number;
	public final String title;
	public final String sortingTitle;
	public final String customText;
	public final String year;
	public final int formatId;
	public final boolean posterIsFile;
	public final String genre;
	public final String posterPath;
	public final int listType;

	public String lastSeen = null;
	public String highlightText = null;
	public int iconResId;

	/**
	 * Callers without an icon use this form, which delegates to the full constructor.
	 */
	public MovieData(final int id, final int number, final String title, final String sortingTitle,
			final String genre, final String customText, final Date releaseDate, final String posterPath,
			final String lastSeen, final int formatId, final boolean posterIsFile, final String highlightText, final int listType) {
		// An icon id of -1 stands for "no icon".
		this(id, number, title, sortingTitle, genre, customText, releaseDate, posterPath, lastSeen,
				formatId, posterIsFile, highlightText,
				-1, listType);
	}

	/**
	 * Takes the icon resource id explicitly; the release date itself is not kept, only its year.
	 */
	public MovieData(final int id, final int number, final String title, final String sortingTitle,
			final String genre, final String customText, final Date releaseDate, final String posterPath,
			final String lastSeen, final int formatId, final boolean posterIsFile, final String highlightText,
			final int iconResId, final int listType) {
		super();
		this.id = id;
		this.number = number;
		this.title = title;
		this.sortingTitle = sortingTitle;
		this.genre = genre;
		this.customText = customText;
		// Date.getYear counts from 1900, so a release date in 2012 gives 112 + 1900 = "2012"; a
		// null date leaves year null.
		this.year = releaseDate != null ? String.valueOf(releaseDate.getYear() + 1900) : null;
		this.formatId = formatId;
		this.lastSeen = lastSeen;
		this.posterIsFile = posterIsFile;
		this.posterPath = posterPath;
		this.highlightText = highlightText;
		this.iconResId = iconResId;
		this.listType = listType;
	}
}
