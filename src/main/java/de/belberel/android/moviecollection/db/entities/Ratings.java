/*
 * Snapshots a title's ratings, runtime and certification, keyed by its IMDb id, as an immutable
 * Serializable value. One constructor copies the values from an OMDb lookup result and stamps the
 * current time. The other rebuilds a snapshot from stored values but takes no runtime or
 * certification.
 */
package de.belberel.android.moviecollection.db.entities;

import android.text.TextUtils;

import de.belberel.android.moviecollection.web.omdb.OmdbDataResult;

import java.io.Serializable;

public class Ratings implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String imdbId;

	/**
	 * Milliseconds since the epoch when the snapshot was made. The OMDb constructor reads
	 * System.currentTimeMillis(), and the other constructor keeps whatever the caller passes.
	 */
	private final long timestamp;

	private final Double imdbRating;

	private final Double tomatoRating;

	private final Integer metascoreRating;

	private final boolean isRotten;

	private final int runtime;

	private final String certification;

	public Ratings(final OmdbDataResult dataResult) {
		this.imdbId = dataResult.getImdbId();
		this.timestamp = System.currentTimeMillis();
		this.imdbRating = dataResult.getImdbRating();
		this.tomatoRating = dataResult.getTomatoRating();
		this.metascoreRating = dataResult.getMetascore();
		// equals is called on the literal, so a null tomato image gives false instead of throwing.
		// Only the exact lowercase value "rotten" sets the flag.
		this.isRotten = "rotten".equals(dataResult.getTomatoImage());
		this.runtime = dataResult.getRuntime();
		// A null or empty rating stays null; otherwise it gets a country prefix, e.g. "PG-13"
		// becomes "US|PG-13".
		this.certification = TextUtils.isEmpty(dataResult.getRated()) ? null
				: "US|" + dataResult.getRated();
	}

	public Ratings(final String imdbId, final long timestamp, final Double imdbRating,
			final Double tomatoRating, final Integer metascoreRating, final boolean isRotten) {
		this.imdbId = imdbId;
		this.timestamp = timestamp;
		this.imdbRating = imdbRating;
		this.tomatoRating = tomatoRating;
		this.metascoreRating = metascoreRating;
		this.isRotten = isRotten;
		// Runtime and certification are not arguments here, so this constructor always sets them
		// to 0 and null.
		this.runtime = 0;
		this.certification = null;
	}

	/**
	 * @return the certification
	 */
	public String getCertification() {
		return this.certification;
	}

	/**
	 * @return the imdbId
	 */
	public String getImdbId() {
		return this.imdbId;
	}

	/**
	 * @return the imdbRating
	 */
	public Double getImdbRating() {
		return this.imdbRating;
	}

	/**
	 * @return the metascoreRating
	 */
	public Integer getMetascoreRating() {
		return this.metascoreRating;
	}

	/**
	 * @return the runtime
	 */
	public int getRuntime() {
		return this.runtime;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * @return the tomatoRating
	 */
	public Double getTomatoRating() {
		return this.tomatoRating;
	}

	/**
	 * @return the isRotten
	 */
	public boolean isRotten() {
		return this.isRotten;
	}

	@Override
	public String toString() {
		return "Ratings [imdbId=" + this.imdbId + ", timestamp=" + this.timestamp + ", imdbRating="
				+ this.imdbRating + ", tomatoRating=" + this.tomatoRating + ", metascoreRating="
				+ this.metascoreRating + ", isRotten=" + this.isRotten + ", runtime=" + this.runtime
				+ ", certification=" + this.certification + "]";
	}

}
