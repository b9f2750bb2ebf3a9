/*
 * Holds one TV episode's identifiers, name, overview, still image path, location and dates. It can
 * be changed through setters and is mapped to XML with Simple XML annotations. The full
 * constructor turns empty strings into null for the IMDb id, name and overview, and for the still
 * path it also turns the text null into null, whereas setters store values unchanged. A still path
 * that starts with PREFIX_IS_FILE marks a local file, and getStillPathToFile strips that prefix.
 * The short constructor and cloneEpisode both set the id to -1.
 */
package de.belberel.android.moviecollection.db.entities;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Episode implements Serializable, Cloneable {

	private static final long serialVersionUID = 1219768362118147799L;
	/**
	 * A still path starting with this marks a local file path; see isStillFilePath.
	 */
	public static final String PREFIX_IS_FILE = "file:";

	/**
	 * Simple XML calls this constructor when reading and matches parameter annotations to the
	 * field annotations of the same name. Example: an overview of "" is stored as null, and a
	 * still path of "NULL" also becomes null because that check ignores case. Location and the
	 * dates are kept as given.
	 */
	public Episode(@Attribute(name = "id") final int id,
			@Attribute(name = "tmdb_id") final Integer tmdbId,
			@Attribute(name = "imdb_id") final String imdbId,
			@Attribute(name = "episode_number") final int episodeNumber,
			@Element(name = "episode_name") final String episodeName,
			@Element(name = "overview") final String overview,
			@Element(name = "still_path") final String stillPath,
			@Element(name = "location") final String location,
			@Element(name = "air_date") final Date airDate,
			@Element(name = "last_edited") final Date lastEdited,
			@Element(name = "last_seen") final Date lastSeen) {
		this.id = id;
		this.tmdbId = tmdbId;
		this.imdbId = TextUtils.isEmpty(imdbId) ? null : imdbId;
		this.episodeNumber = episodeNumber;
		this.episodeName = TextUtils.isEmpty(episodeName) ? null : episodeName;
		this.overview = TextUtils.isEmpty(overview) ? null : overview;
		this.stillPath = TextUtils.isEmpty(stillPath) || stillPath.equalsIgnoreCase("null") ? null : stillPath;
		this.location = location;
		this.airDate = airDate;
		this.lastSeen = lastSeen;
		this.lastEdited = lastEdited;
	}

	/**
	 * Sets only number, still path and air date; the still path goes through the same
	 * empty-or-null-text handling as in the full constructor.
	 */
	public Episode(final int episodeNumber, final String stillPath, final Date airDate) {
		this(-1, null, null, episodeNumber, null, null, stillPath, null, airDate, null, null);
	}

	/**
	 * Copies every field except id, which becomes -1. Because the values go back through the
	 * constructor, the empty-to-null rules apply again. For example, an overview set to "" through
	 * setOverview becomes null in the copy.
	 */
	public Episode cloneEpisode() {
		return new Episode(-1, tmdbId, imdbId, episodeNumber, episodeName, overview, stillPath, location, airDate, lastEdited, lastSeen);
	}

	/**
	 * @return the airDate
	 */
	public Date getAirDate() {
		return this.airDate;
	}

	/**
	 * @return the episodeName
	 */
	public String getEpisodeName() {
		return this.episodeName;
	}

	/**
	 * @return the episodeNumber
	 */
	public int getEpisodeNumber() {
		return this.episodeNumber;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @return the imdbId
	 */
	public String getImdbId() {
		return this.imdbId;
	};

	/**
	 * @return the lastEdited
	 */
	public Date getLastEdited() {
		return this.lastEdited;
	}

	/**
	 * @return the lastSeen
	 */
	public Date getLastSeen() {
		return this.lastSeen;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return this.location;
	}

	/**
	 * @return the overview
	 */
	public String getOverview() {
		return this.overview;
	}

	/**
	 * @return the stillPath
	 */
	public String getStillPath() {
		return this.stillPath;
	}

	public String getStillPathToFile() {
		// Returns null when there is no still path, the path without PREFIX_IS_FILE when it is a
		// file path, and otherwise the path unchanged. Example: file:abc.jpg gives abc.jpg.
		// replace removes every occurrence of the prefix, not only the leading one.
		return getStillPath() != null ? isStillFilePath() ? getStillPath().replace(Episode.PREFIX_IS_FILE, "") : getStillPath() : null;
	}

	/**
	 * @return the tmdbId
	 */
	public Integer getTmdbId() {
		return this.tmdbId;
	}

	public boolean isStillFilePath() {
		// Null-safe, and case-sensitive: a path starting with FILE: is not treated as a file path.
		return stillPath != null && stillPath.startsWith(PREFIX_IS_FILE);
	}

	/**
	 * @param airDate
	 *            the airDate to set
	 */
	public void setAirDate(final Date airDate) {
		this.airDate = airDate;
	}

	/**
	 * @param episodeName
	 *            the episodeName to set
	 */
	public void setEpisodeName(final String episodeName) {
		this.episodeName = episodeName;
	}

	/**
	 * @param episodeNumber
	 *            the episodeNumber to set
	 */
	public void setEpisodeNumber(final int episodeNumber) {
		this.episodeNumber = episodeNumber;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(final int id) {
		this.id = id;
	}

	/**
	 * @param imdbId
	 *            the imdbId to set
	 */
	public void setImdbId(final String imdbId) {
		this.imdbId = imdbId;
	}

	/**
	 * @param lastEdited
	 *            the lastEdited to set
	 */
	public void setLastEdited(final Date lastEdited) {
		this.lastEdited = lastEdited;
	}

	/**
	 * @param lastSeen
	 *            the lastSeen to set
	 */
	public void setLastSeen(final Date lastSeen) {
		this.lastSeen = lastSeen;
	}

	/**
	 * @param overview
	 *            the overview to set
	 */
	public void setOverview(final String overview) {
		this.overview = overview;
	}

	/**
	 * @param stillPath
	 *            the stillPath to set
	 */
	public void setStillPath(final String stillPath) {
		// Unlike the constructor, this stores empty strings and the text null as they are.
		this.stillPath = stillPath;
	}

	/**
	 * @param tmdbId
	 *            the tmdbId to set
	 */
	public void setTmdbId(final Integer tmdbId) {
		this.tmdbId = tmdbId;
	}

	@Override
	public String toString() {
		return "Episode [id=" + this.id + ", tmdbId=" + this.tmdbId + ", imdbId=" + this.imdbId + ", episodeNumber=" + this.episodeNumber
				+ ", episodeName=" + this.episodeName + ", overview=" + this.overview + ", stillPath=" + this.stillPath + ", airDate="
				+ this.airDate + ", lastSeen=" + this.lastSeen + ", lastEdited=" + this.lastEdited + "]";
	}

	/**
	 * Because required is left at its default, Simple XML needs the id attribute when reading, and
	 * the same applies to episode_number.
	 */
	@Attribute(name = "id")
	private int id;
	@Attribute(name = "tmdb_id", required = false)
	private Integer tmdbId;
	@Attribute(name = "imdb_id", required = false)
	private String imdbId;
	@Attribute(name = "episode_number")
	private int episodeNumber;
	@Element(name = "episode_name", required = false)
	private String episodeName;
	@Element(name = "overview", required = false)
	private String overview;// some episodes has no overview
	@Element(name = "still_path", required = false)
	private String stillPath;
	/**
	 * The only final field, so nothing can change the location after construction.
	 */
	@Element(name = "location", required = false)
	private final String location;
	@Element(name = "air_date", required = false)
	private Date airDate;
	@Element(name = "last_seen", required = false)
	private Date lastSeen;
	@Element(name = "last_edited", required = false)
	private Date lastEdited;

}
