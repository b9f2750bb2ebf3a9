/*
 * Represents one season of a series in the collection, together with its episodes. Simple XML
 * reads and writes it through the annotations on its fields and on the full constructor's
 * parameters. The full constructor turns empty text into null. The short constructor and
 * cloneSeason both build copies with id -1. A poster path with the file: prefix marks a poster
 * held on the local file system. Several MediumBase methods that have no meaning for a single
 * season throw IllegalStateException instead of returning a value.
 */
package de.belberel.android.moviecollection.db.entities;

import android.text.TextUtils;

import de.belberel.android.moviecollection.util.AppSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@Root
public class Season extends MediumBase {

    /**
     * Marks a poster path that names a local file; isPosterFilePath tests for it and
     * getPosterPathToFile strips it.
     */
    public static final String PREFIX_IS_FILE = "file:";

    private static final long serialVersionUID = 1361830117583189644L;

    @Transient
    private String backdropPath;

    /**
     * This can become null: the short constructor passes null, which replaces this initial empty
     * list, so callers must check before iterating, as cloneSeason does.
     */
    @ElementList(name = "episodes", required = false)
    private List<Episode> episodes = new ArrayList<Episode>();

    @Attribute(name = "id")
    private int id;

    @Attribute(name = "tmdb_id", required = false)
    private Integer tmdbId;

    @Attribute(name = "imdb_id", required = false)
    private String imdbId;

    @Attribute(name = "format_id")
    private int formatId;

    @Attribute(name = "season_number")
    private int seasonNumber;

    @Element(name = "season_name", required = false)
    private String seasonName;

    @Element(name = "overview", required = false)
    private String overview;

    @Element(name = "poster_path", required = false)
    private String posterPath;

    @Element(name = "air_date", required = false)
    private Date airDate;

    @Attribute(name = "cid", required = false)
    private Integer customId;

    @Element(name = "lent_to", required = false)
    private String lentTo;

    @Element(name = "note", required = false)
    private String note;

    @Element(name = "location", required = false)
    private String location;

    @Attribute(name = "res_id", required = false)
    private Integer extendedFormats;

    public Season(@Attribute(name = "id") final int id,
            @Attribute(name = "tmdb_id") final Integer tmdbId,
            @Attribute(name = "imdb_id") final String imdbId,
            @Attribute(name = "format_id") final Integer formatId,
            @Attribute(name = "season_number") final int seasonNumber,
            @Element(name = "season_name") final String seasonName,
            @Element(name = "overview") final String overview,
            @Element(name = "poster_path") final String posterPath,
            @Element(name = "air_date") final Date airDate,
            @Attribute(name = "cid") final Integer customId, @Element(name = "lent_to") final String lentTo,
            @Element(name = "note") final String note,
            @Attribute(name = "res_id") final Integer extendedFormats,
            @Element(name = "location") final String location,
            @ElementList(name = "episodes") final List<Episode> episodes) {
        this.id = id;
        this.tmdbId = tmdbId;
        // imdbId, seasonName, overview and posterPath turn empty strings into null, so later code
        // needs only a null check. lentTo, note and location are stored as given.
        this.imdbId = TextUtils.isEmpty(imdbId) ? null : imdbId;
        // formatId arrives as an Integer and is unboxed here, so a null value throws
        // NullPointerException.
        this.formatId = formatId;
        this.seasonNumber = seasonNumber;
        this.seasonName = TextUtils.isEmpty(seasonName) ? null : seasonName;
        this.overview = TextUtils.isEmpty(overview) ? null : overview;
        // A poster path spelled "null" in any letter case also counts as missing: "NULL" becomes
        // null, while "file:/x.jpg" is kept.
        this.posterPath = TextUtils.isEmpty(posterPath) ? null : posterPath.equalsIgnoreCase("null") ? null
                : posterPath;
        this.airDate = airDate;
        this.customId = customId;
        this.lentTo = lentTo;
        this.note = note;
        this.location = location;
        this.extendedFormats = extendedFormats;
        this.episodes = episodes;
    }

    public Season(final int seasonNumber, final String posterPath, final Date airDate, final Integer formatId) {
        // Builds a season with id -1 and only the number, poster, air date and format set. Every
        // other field is null, including the episode list.
        this(-1, null, null, formatId, seasonNumber, null, null, posterPath, airDate, null, null, null, null, null,
                null);
    }

    @Override
    public Medium cloneMedium() {
        // Seasons are copied through cloneSeason instead, so this always throws.
        throw new IllegalStateException("Not supported");
    }

    public Season cloneSeason() {
        // The copy gets id -1 and a fresh episode list. The other fields go back through the full
        // constructor, so its empty-to-null rules apply again. airDate is the same Date object,
        // not a copy, and backdropPath is left unset.
        final Season seasonClone = new Season(-1, this.tmdbId, this.imdbId, this.formatId, this.seasonNumber,
                this.seasonName, this.overview, this.posterPath, this.airDate, this.customId, this.lentTo, this.note,
                this.extendedFormats, this.location, new ArrayList<Episode>());
        // Each episode is cloned with cloneEpisode rather than shared. When this season's list is
        // null, the copy keeps its empty list.
        if (getEpisodes() != null) {
            for (final Episode episode : getEpisodes()) {
                seasonClone.getEpisodes().add(episode.cloneEpisode());
            }
        }
        return seasonClone;
    }

    public Date getAirDate() {
        return this.airDate;
    }

    @Override
    public String getBackdropPath() {
        return this.backdropPath;
    }

    @Override
    public Integer getCustomId() {
        return this.customId;
    }

    @Override
    public String getCustomRow() {
        return AppSettings.showCustomRow ? null : null;
    }

    @Override
    public String getCustomTitle() {
        return null;
    }

    @Override
    public Integer getDuration() {
        throw new IllegalStateException("Not supported");
    }

    public List<Episode> getEpisodes() {
        return this.episodes;
    }

    @Override
    public Integer getExtendedFormats() {
        return this.extendedFormats;
    }

    @Override
    public int getFormatId() {
        return this.formatId;
    }

    @Override
    public String getGenres() {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public int getId() {
        return this.id;
    }

    /**
     * @return the imdbId
     */
    public String getImdbId() {
        return this.imdbId;
    }

    @Override
    public Date getLastSeen() {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public String getLentTo() {
        return this.lentTo;
    }

    public String getLocation() {
        return this.location;
    }

    public String getNote() {
        return this.note;
    }

    public String getOverview() {
        return this.overview;
    }

    /**
     * @return the posterPath
     */
    @Override
    public String getPosterPath() {
        return this.posterPath;
    }

    @Override
    public String getPosterPathToFile() {
        // Returns null when there is no poster. When the path starts with the prefix, it returns
        // the path with every "file:" occurrence removed, e.g. "file:/sdcard/p.jpg" gives
        // "/sdcard/p.jpg". Otherwise it returns the path unchanged.
        return getPosterPath() != null ? isPosterFilePath() ? getPosterPath().replace(Season.PREFIX_IS_FILE, "")
                : getPosterPath() : null;
    }

    @Override
    public Double getRating() {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public Date getReleaseDate() {
        // A season's release date is its air date, so setAirDate also changes what this returns.
        return getAirDate();
    }

    public String getSeasonName() {
        return this.seasonName;
    }

    public int getSeasonNumber() {
        return this.seasonNumber;
    }

    @Override
    public String getSortingTitle() {
        return getTitle();
    }

    @Override
    public String getTags() {
        return null;
    }

    @Override
    public String getTitle() {
        // The title is just the season number as text, e.g. 3 gives "3"; getSortingTitle returns
        // the same string.
        return String.valueOf(this.seasonNumber);
    }

    /**
     * @return the tmdbId
     */
    public Integer getTmdbId() {
        return this.tmdbId;
    }

    /**
     * @return true, only if the poster should be loaded from the file system.
     */
    @Override
    public boolean isPosterFilePath() {
        // Checks only the start of the raw field, so a path that contains "file:" further in does
        // not count.
        return this.posterPath != null && this.posterPath.startsWith(Season.PREFIX_IS_FILE);
    }

    @Override
    public boolean matches(final String query) {
        // Seasons do not support query matching; every call throws IllegalStateException.
        throw new IllegalStateException("Not supported");
    }

    public void setAirDate(final Date airDate) {
        this.airDate = airDate;
    }

    /**
     * @param backdropPath
     *            the backdropPath to set
     */
    public void setBackdropPath(final String backdropPath) {
        this.backdropPath = backdropPath;
    }

    public void setCustomId(final Integer id) {
        this.customId = id;
    }

    public void setEpisodes(final List<Episode> episodes) {
        this.episodes = episodes;
    }

    public void setExtendedFormats(final Integer extendedFormats) {
        this.extendedFormats = extendedFormats;
    }

    /**
     * @param formatId
     *            the formatId to set
     */
    public void setFormatId(final int formatId) {
        this.formatId = formatId;
    }

    /**
     * @param formatId
     *            the formatId to set
     */
    public void setFormatId(final Integer formatId) {
        // Unboxes the Integer, so passing null throws NullPointerException rather than clearing
        // the format.
        this.formatId = formatId;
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
        // Unlike the constructor, the setters store empty strings as given and do not turn them
        // into null.
        this.imdbId = imdbId;
    }

    @Override
    public void setLastSeen(final Date lastSeen) {
        throw new IllegalStateException("Not supported");
    }

    public void setLentTo(final String lentTo) {
        this.lentTo = lentTo;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    /**
     * @param note
     *            the note to set
     */
    public void setNote(final String note) {
        this.note = note;
    }

    public void setOverview(final String overview) {
        this.overview = overview;
    }

    /**
     * @param posterPath
     *            the posterPath to set
     */
    public void setPosterPath(final String posterPath) {
        this.posterPath = posterPath;
    }

    public void setSeasonName(final String name) {
        this.seasonName = name;
    }

    public void setSeasonNumber(final int seasonNumber) {
        this.seasonNumber = seasonNumber;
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
        // Leaves out seasonName, overview, note, location, extendedFormats and backdropPath. The
        // episodes print through each Episode's own toString.
        return "Season [id=" + this.id + ", tmdbId=" + this.tmdbId + ", imdbId=" + this.imdbId + ", formatId="
                + this.formatId + ", seasonNumber=" + this.seasonNumber + ", posterPath=" + this.posterPath
                + ", airDate=" + this.airDate + ", customId=" + this.customId + ", lentTo=" + this.lentTo
                + ", episodes=" + this.episodes + "]";
    }

}
