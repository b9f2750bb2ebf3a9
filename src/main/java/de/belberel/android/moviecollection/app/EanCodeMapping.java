/*
 * Holds one row that links a scanned code to a tmdb id, title, year, format bits, rating, release
 * date and tags, with an optional Movie attached later. fromStringArray turns a row of strings
 * into a mapping through the nested Builder. The Builder writes straight into a single instance
 * and hands that same instance out from build.
 */
package de.belberel.android.moviecollection.app;

import android.text.TextUtils;

import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.util.FormatUtil;

import java.io.Serializable;
import java.util.Date;

public class EanCodeMapping implements Serializable {

	private String	code;
	private int			tmdbId;
	private String	title;
	private int			year;
	private long		mediumFormat	= 0;
	private long		extendedFormat	= 0;
	private String	rating;
	private Date releaseDate;
	private String tags;
	private Movie		movie;

	/**
	 * Null or unparseable text becomes 0 instead of raising an exception, so bad numeric columns
	 * leave their fields at 0.
	 */
	private static long parseLong(final String s) {
		long result = 0;
		try {
			result = Long.parseLong(s);
		} catch (NumberFormatException e) {
			// ignore
		}
		return result;
	}

	public static EanCodeMapping fromStringArray(final String[] ean) {
		EanCodeMapping result = null;
		// A row needs at least the code and the id; a null or shorter row gives null.
		if (ean == null || ean.length < 2) {
			result = null;
		} else {
			final EanCodeMapping.Builder builder = EanCodeMapping.Builder.create().setCode(ean[0])
					.setTmdbId((int) parseLong(ean[1]));

			// cases intentionally fall through to fill all available columns
			final int len = ean.length - 1;
			// len is the index of the last column. For example, a 5-element row has len 4 and sets
			// medium format, year and title. A row with more than 10 elements matches no case and
			// sets only the code and the id.
			switch (len) {
			case 9:
				// Tags are kept only when something other than <br> markers, quotes and whitespace
				// remains. The stored value has <br> removed and is trimmed, but its quotes are
				// kept.
				if (!TextUtils.isEmpty(ean[9]) && !TextUtils.isEmpty(ean[9].replaceAll("<br>", "").replaceAll("\"", "").trim())) {
					builder.setTags(ean[9].replaceAll("<br>", "").trim());
				}
			case 8:
				builder.setReleaseDate(FormatUtil.parseIsoDate(ean[8]));
			case 7:
				builder.setRating(ean[7]);
			case 6:
			case 5:
				// Columns 5 and 6 are combined by bitwise OR. For example, 2 | 4 gives 6. A row that
				// ends with column 5 takes it alone.
				builder.setExtendedFormat(parseLong(ean[5]) | (len > 5 ? parseLong(ean[6]) : 0));
			case 4:
				builder.setMediumFormat(parseLong(ean[4]));
			case 3:
				builder.setYear((int) parseLong(ean[3]));
			case 2:
				builder.setTitle(ean[2]);
			}

			result = builder.build();
		}
		return result;
	}

	/**
	 * Private, so instances come only from the Builder.
	 */
	private EanCodeMapping() {
		// nothing to do here
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Neither fromStringArray nor the Builder sets the movie, and toString leaves it out.
	 */
	public void setMovie(final Movie movie) {
		this.movie = movie;
	}

	/**
	 * @return the tmdbId
	 */
	public int getTmdbId() {
		return tmdbId;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the year
	 */
	public int getYear() {
		return year;
	}

	/**
	 * @return the mediumFormat
	 */
	public long getMediumFormat() {
		return mediumFormat;
	}

	public long getExtendedFormat() {
		return extendedFormat;
	}

	public String getRating() {
		return rating;
	}

	public Movie getMovie() {
		return movie;
	}

	@Override
	public String toString() {
		return "EanCodeMapping [code=" + code + ", tmdbid=" + tmdbId + ", title=" + title + ", year=" + year
				+ ", mediumFormat=" + mediumFormat + ", extendedFormat=" + extendedFormat + ", rating=" + rating
				+ ", releaseDate=" + releaseDate + ", tags=" + tags + "]";
	}

	/**
	 * Every setter writes into the one instance made in create, and build returns that same
	 * object, so setter calls after build still change it.
	 */
	public static class Builder {

		private final EanCodeMapping	mapping;

		private Builder() {
			this.mapping = new EanCodeMapping();
		}

		public static Builder create() {
			return new Builder();
		}

		public Builder setTmdbId(final int tmdbId) {
			mapping.tmdbId = tmdbId;
			return this;
		}

		public Builder setMediumFormat(final long mediumFormat) {
			mapping.mediumFormat = mediumFormat;
			return this;
		}

		public Builder setCode(final String code) {
			mapping.code = code;
			return this;
		}

		public Builder setReleaseDate(final Date releaseDate) {
			mapping.releaseDate = releaseDate;
			return this;
		}

		public Builder setYear(final int year) {
			mapping.year = year;
			return this;
		}

		public Builder setExtendedFormat(final long extendedFormat) {
			mapping.extendedFormat = extendedFormat;
			return this;
		}

		public Builder setTitle(final String title) {
			mapping.title = title;
			return this;
		}

		public EanCodeMapping build() {
			return mapping;
		}

		public Builder setRating(final String rating) {
			mapping.rating = rating;
			return this;
		}

		public Builder setTags(final String tags) {
			mapping.tags = tags;
			return this;
		}

	}

}
