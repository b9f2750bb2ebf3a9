/*
 * Holds one TV series as read from and written to XML by Simple XML, with the seasons as a nested
 * element list. Simple XML builds it through the annotated long constructor, which also drops a
 * custom title equal to the title; cloneMedium reuses that constructor with id -1. Formats,
 * extended formats and the release date are not stored on the series but worked out on each call
 * from the seasons list, which may be null, so each of these loops checks it first. Custom number,
 * row and lent-to are always null here, and lastSeen lives only in memory.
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

/**
 * A TV series with its seasons, read and written as XML by Simple XML. The formats belong to the
 * seasons; the series reports those of all its seasons together.
 */
@Root(name = "series")
public class Series extends MediumBase {

    private static final long serialVersionUID = 5215300316498135361L;

    /**
     * Required by default, so Simple XML rejects a series element without an id attribute; every
     * other annotated field here is marked optional.
     */
    @Attribute(name = "id")
    private int id;
    /**
     * Optional attributes and elements that are absent from the XML reach the constructor as null.
     */
    @Attribute(name = "tmdb_id", required = false)
    private Integer tmdbId;
    @Attribute(name = "imdb_id", required = false)
    private String imdbId;
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "custom_title", required = false)
    private String customTitle;
    @Element(name = "overview", required = false)
    private String overview;
    @Element(name = "homepage", required = false)
    private String homepage;
    @Attribute(name = "in_production", required = false)
    private Boolean inProduction;
    @Element(name = "poster_path", required = false)
    private String posterPath;
    @Element(name = "backdrop_path", required = false)
    private String backdropPath;
    @Attribute(name = "episodes_count", required = false)
    private Integer numberEpisodes;
    /**
     * Stored as given; nothing here derives it from the seasons list, and setSeasons leaves it
     * unchanged.
     */
    @Attribute(name = "seasons_count", required = false)
    private Integer numberSeasons;
    @Element(name = "rating", required = false)
    private Double rating;
    @Element(name = "genre", required = false)
    private String genres;
    @Element(name = "created_by", required = false)
    private String createdBy;
    @Element(name = "networks", required = false)
    private String networks;
    @Attribute(name = "episode_runtime", required = false)
    private Integer episodeRuntime;
    @Element(name = "countries", required = false)
    private String originCountries;
    @Element(name = "note", required = false)
    private String note;
    @Element(name = "tags", required = false)
    private String tags;
    /**
     * Optional, so a series read without a seasons element can hold null here; the aggregating
     * getters and cloneMedium check for that.
     */
    @ElementList(name = "seasons", required = false)
    private List<Season> seasons;

    /**
     * Not stored: a series has no last-seen column, so it lasts as long as the object.
     */
    @Transient
    private Date lastSeen;

    /**
     * Starts with an empty, not null, seasons list, so getFormatId gives 0 and getExtendedFormats
     * and getReleaseDate give null until seasons are added.
     */
    public Series(final int id) {
        this(id, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, new ArrayList<Season>());
    }

    /**
     * Simple XML uses this constructor, so each annotation name must match the one on its field.
     */
    public Series(@Attribute(name = "id") final int id,
            @Attribute(name = "tmdb_id") final Integer tmdbId,
            @Attribute(name = "imdb_id") final String imdbId,
            @Element(name = "title") final String title,
            @Element(name = "custom_title") final String customTitle,
            @Element(name = "overview") final String overview,
            @Element(name = "homepage") final String homepage,
            @Attribute(name = "in_production") final Boolean inProduction,
            @Element(name = "poster_path") final String posterPath,
            @Element(name = "backdrop_path") final String backdropPath,
            @Attribute(name = "episodes_count") final Integer numberEpisodes,
            @Attribute(name = "seasons_count") final Integer numberSeasons,
            @Element(name = "rating") final Double rating,
            @Element(name = "genre") final String genres,
            @Element(name = "created_by") final String createdBy,
            @Element(name = "networks") final String networks,
            @Attribute(name = "episode_runtime") final Integer episodeRuntime,
            @Element(name = "countries") final String originCountries,
            @Element(name = "note") final String note,
            @Element(name = "tags") final String tags,
            @ElementList(name = "seasons") final List<Season> seasons) {
        this.id = id;
        this.tmdbId = tmdbId;
        this.imdbId = imdbId;
        this.title = title;
        // as for movies, a custom title equal to the title is not kept, so it is not shown twice
        this.customTitle = customTitle != null && customTitle.equals(title) ? null : customTitle;
        this.overview = overview;
        this.homepage = homepage;
        this.inProduction = inProduction;
        this.posterPath = posterPath;
        this.backdropPath = backdropPath;
        this.numberEpisodes = numberEpisodes;
        this.numberSeasons = numberSeasons;
        this.rating = rating;
        this.genres = genres;
        this.createdBy = createdBy;
        this.networks = networks;
        this.episodeRuntime = episodeRuntime;
        this.originCountries = originCountries;
        this.note = note;
        this.tags = tags;
        // Stored as passed, not copied, so the caller's list and this series share changes.
        this.seasons = seasons;
    }

    /**
     * Copy with id -1 and cloned seasons (each with id -1).
     */
    @Override
    public Series cloneMedium() {
        // A null seasons list becomes an empty list in the copy.
        final List<Season> seasonClones = new ArrayList<Season>();
        if (this.seasons != null) {
            for (final Season season : this.seasons) {
                // Seasons are copied one by one through cloneSeason rather than the list being
                // passed on.
                seasonClones.add(season.cloneSeason());
            }
        }
        // lastSeen is not passed on, so the copy starts with none; the custom title goes through
        // the constructor's check again.
        return new Series(-1, this.tmdbId, this.imdbId, this.title, this.customTitle, this.overview, this.homepage,
                this.inProduction, this.posterPath, this.backdropPath, this.numberEpisodes, this.numberSeasons,
                this.rating, this.genres, this.createdBy, this.networks, this.episodeRuntime, this.originCountries,
                this.note, this.tags, seasonClones);
    }

    @Override
    public String getBackdropPath() {
        return this.backdropPath;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    /**
     * A series has no number of its own; its seasons carry one each.
     */
    @Override
    public Integer getCustomId() {
        return null;
    }

    @Override
    public String getCustomRow() {
        // Always null for a series.
        return null;
    }

    @Override
    public String getCustomTitle() {
        return this.customTitle;
    }

    /**
     * The run time of one episode.
     */
    @Override
    public Integer getDuration() {
        // Same value as getEpisodeRuntime; nothing multiplies it by the number of episodes.
        return this.episodeRuntime;
    }

    public Integer getEpisodeRuntime() {
        return this.episodeRuntime;
    }

    /**
     * The extended formats of all seasons together, null when no season has any.
     */
    @Override
    public Integer getExtendedFormats() {
        // Starts at null rather than 0 so that a series whose seasons all return null reports
        // null; a single season with 0 turns the result into 0.
        Integer formats = null;
        if (this.seasons != null) {
            for (final Season season : this.seasons) {
                if (season.getExtendedFormats() != null) {
                    // ORs the bits together: seasons with 1, null and 4 give 1 | 4 = 5.
                    formats = (formats == null ? 0 : formats) | season.getExtendedFormats();
                }
            }
        }
        return formats;
    }

    /**
     * The formats of all seasons together, 0 without seasons.
     */
    @Override
    public int getFormatId() {
        int formats = 0;
        if (this.seasons != null) {
            for (final Season season : this.seasons) {
                // Bits of all seasons combined: format ids 2 and 3 give 2 | 3 = 3, so a format
                // shared by several seasons counts once.
                formats |= season.getFormatId();
            }
        }
        return formats;
    }

    @Override
    public String getGenres() {
        return this.genres;
    }

    public String getHomepage() {
        return this.homepage;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getImdbId() {
        return this.imdbId;
    }

    public Boolean getInProduction() {
        return this.inProduction;
    }

    @Override
    public Date getLastSeen() {
        // Being @Transient, it is null after reading from XML and after cloneMedium until
        // setLastSeen is called.
        return this.lastSeen;
    }

    /**
     * Seasons are lent one by one.
     */
    @Override
    public String getLentTo() {
        return null;
    }

    public String getNetworks() {
        return this.networks;
    }

    public String getNote() {
        return this.note;
    }

    public Integer getNumberEpisodes() {
        return this.numberEpisodes;
    }

    public Integer getNumberSeasons() {
        return this.numberSeasons;
    }

    public String getOriginCountries() {
        return this.originCountries;
    }

    public String getOverview() {
        return this.overview;
    }

    @Override
    public String getPosterPath() {
        return this.posterPath;
    }

    @Override
    public Double getRating() {
        return this.rating;
    }

    /**
     * The air date of the earliest season that has one.
     */
    @Override
    public Date getReleaseDate() {
        Date first = null;
        if (this.seasons != null) {
            for (final Season season : this.seasons) {
                // Seasons without an air date are skipped, and strict before keeps the first of
                // equal dates, so the minimum is found whatever the list order; the result is null
                // when no season has a date.
                if (season.getAirDate() != null && (first == null || season.getAirDate().before(first))) {
                    first = season.getAirDate();
                }
            }
        }
        return first;
    }

    public List<Season> getSeasons() {
        // Returns the list itself, so changes to it change this series.
        return this.seasons;
    }

    /**
     * As for movies: the custom title unless the original is to be shown, without the leading
     * article to ignore.
     */
    @Override
    public String getSortingTitle() {
        // The custom title is used only when it is non-empty and AppSettings.showOriginalTitle is
        // off; otherwise the title, which may be null.
        String sortingTitle = !TextUtils.isEmpty(this.customTitle) && !AppSettings.showOriginalTitle ? this.customTitle
                : this.title;
        if (AppSettings.ignoreArticle && !TextUtils.isEmpty(AppSettings.articleToIgnore) && sortingTitle != null) {
            // articleToIgnore becomes a regular expression anchored at the start, so only a
            // leading match is removed and trim drops the space after it: "The Wire" with the
            // article "The" gives "Wire".
            sortingTitle = sortingTitle.replaceFirst("^" + AppSettings.articleToIgnore, "").trim();
        }
        return sortingTitle;
    }

    @Override
    public String getTags() {
        return this.tags;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public Integer getTmdbId() {
        return this.tmdbId;
    }

    /**
     * Like Movie.matches: anyText must already be lowercase.
     */
    @Override
    public boolean matches(final String anyText) {
        // Searches title, custom title and creator only; toLowerCase uses the default locale, and
        // an empty anyText matches any series with one of these set.
        return (this.title != null && this.title.toLowerCase().contains(anyText))
                || (this.customTitle != null && this.customTitle.toLowerCase().contains(anyText))
                || (this.createdBy != null && this.createdBy.toLowerCase().contains(anyText));
    }

    public void setBackdropPath(final String backdropPath) {
        this.backdropPath = backdropPath;
    }

    public void setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Unlike the constructor, keeps a custom title equal to the title.
     */
    public void setCustomTitle(final String customTitle) {
        this.customTitle = customTitle;
    }

    public void setEpisodeRuntime(final Integer episodeRuntime) {
        this.episodeRuntime = episodeRuntime;
    }

    public void setGenres(final String genres) {
        this.genres = genres;
    }

    public void setHomepage(final String homepage) {
        this.homepage = homepage;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setImdbId(final String imdbId) {
        this.imdbId = imdbId;
    }

    @Override
    public void setLastSeen(final Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setNetworks(final String networks) {
        this.networks = networks;
    }

    public void setNote(final String note) {
        this.note = note;
    }

    public void setNumberSeasons(final Integer numberSeasons) {
        this.numberSeasons = numberSeasons;
    }

    public void setOriginCountries(final String originCountries) {
        this.originCountries = originCountries;
    }

    public void setOverview(final String overview) {
        this.overview = overview;
    }

    public void setPosterPath(final String posterPath) {
        this.posterPath = posterPath;
    }

    public void setRating(final Double rating) {
        this.rating = rating;
    }

    /**
     * The aggregating getters read this list on each call, so they reflect the new list at once.
     */
    public void setSeasons(final List<Season> seasons) {
        this.seasons = seasons;
    }

    public void setTags(final String tags) {
        this.tags = tags;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setTmdbId(final Integer tmdbId) {
        this.tmdbId = tmdbId;
    }

    @Override
    public String toString() {
        // Appends each season through the list's own toString.
        return "Series [id=" + this.id + ", tmdbId=" + this.tmdbId + ", title=" + this.title + ", seasons="
                + this.seasons + "]";
    }
}
