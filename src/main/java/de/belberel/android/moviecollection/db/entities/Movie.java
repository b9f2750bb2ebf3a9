/*
 * Holds one movie record of the collection and maps it to XML through Simple XML. The annotated
 * fields and the annotated constructor define the stored attributes and elements, while @Transient
 * fields hold values kept only in memory, such as TMDb budget, revenue and status and some derived
 * caches. Instances come from the XML constructor, from the two constructors that copy TMDb search
 * or detail results, from the Builder, and from cloneMedium, which goes back through the XML
 * constructor. Display helpers read the global AppSettings each time they are called. They cache
 * the sorting title and the release date, and setTitle, setCustomTitle and setYear clear those
 * caches.
 */
package de.belberel.android.moviecollection.db.entities;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.net.tmdb.model.MovieDetails;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMovieResult;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.Calendar;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@Root
public class Movie extends MediumBase {
    private static final long serialVersionUID = 1361830117583189644L;
    private static final String TAG = Movie.class.getSimpleName();

    /**
     * Required XML attribute; the TMDb constructors and the Builder start a record with -1, and
     * cloneMedium passes -1 as well.
     */
    @Attribute
    private int id;
    @Element(required = true)
    private String title;
    @Element(name = "custom_title", required = false)
    private String customTitle;
    /**
     * year or rather time stamp
     */
    @Element(required = false)
    private Integer year;

    @Element(required = false)
    private String genre;
    @Element(required = false)
    private String description;
    @Element(required = false)
    private String director;
    @Element(required = false)
    private String producer;
    @Element(required = false)
    private String actors;
    @Element(required = false)
    private Integer duration;
    @Element(name = "poster_path", required = false)
    private String posterPath;
    @Element(name = "backdrop_path", required = false)
    private String backdropPath;
    /**
     * Required attribute, unlike most others, so stored XML without format_id cannot be read into
     * a Movie.
     */
    @Attribute(name = "format_id")
    private int formatId;
    @Attribute(name = "res_id", required = false)
    private Integer extendedFormats;
    @Element(required = false)
    private String note;
    /**
     * Holds only a positive value or null after the XML constructor, setRating or withRating; zero
     * counts as "no rating".
     */
    @Element(required = false)
    private Double rating;
    @Element(name = "last_seen", required = false)
    private Date lastSeen;
    @Attribute(name = "tmdb_id", required = false)
    private Integer tmdbId;
    @Attribute(name = "imdb_id", required = false)
    private String imdbId;
    @Attribute(required = false)
    private String barcode;

    @Element(name = "trailer_url", required = false)
    private String trailerUrl;
    @Attribute(name = "cid", required = false)
    private Integer customId;
    @Element(name = "lent", required = false)
    private String lentTo;
    @Element(name = "production", required = false)
    private String production;
    @Element(name = "companies", required = false)
    private String companies;
    @Element(name = "cert", required = false)
    private String certifications = null;
    @Element(name = "home", required = false)
    private String homepage = null;
    @Element(name = "location", required = false)
    private String location = null;
    @Element(name = "collectionId", required = false)
    private Integer collectionId = null;
    @Element(name = "tags", required = false)
    private String tags = null;

    @Transient
    private Long reloadDate = null;

    @Transient
    private Integer budget = null;

    @Transient
    private Integer revenue = null;
    /**
     * Not written to XML; cloneMedium hands the same reference to the copy, and toString prints
     * it.
     */
    @Transient
    private ListEntity sourceList = null;
    /**
     * Cache for getSortingTitle; setTitle and setCustomTitle reset it to null so that it is built
     * again on the next call.
     */
    @Transient
    private transient String sortingTitle = null;
    @Transient
    private transient String actorNames = null;
    /**
     * Cache for getReleaseDate, built from year on first use; only setYear resets it.
     */
    @Transient
    private transient Date internalReleaseDate = null;
    @Transient
    private transient String status = null;
    @Transient
    private transient java.util.List<Character> characters = null;
    @Transient
    private transient Collection collection = null;

    /**
     * Creates a bare record with only the id set: formatId stays 0 and every other field is null.
     * The Builder starts from this with -1.
     */
    public Movie(int defaultId) {
        super();
        this.id = defaultId;
    }

    /**
     * Fills a user template by replacing each MediumPlaceholder token with a value of the given
     * movie; input must not be null. Missing values get fixed fallbacks: empty note, "0" runtime,
     * "--" for year, director and location, and "0.0" rating.
     */
    public static String replacePlaceholders(final String input, final Movie entity) {
        String output = input.replace(MediumPlaceholder.NOTES.placeholder,
                                      entity.getNote() == null ? "" : entity.getNote())
                             .replace(MediumPlaceholder.RUNTIME.placeholder,
                                      entity.getDuration() == null ?
                                              "0" :
                                              String.valueOf(entity.getDuration()));
        // Uses getReleaseDateYear so that a year stored as a timestamp is still shown as a
        // calendar year.
        final Integer releaseDateYear = entity.getReleaseDateYear();
        // String.format uses the default locale, so the decimal mark follows the device, e.g. 7.25
        // gives "7.3" or "7,3".
        output = output.replace(MediumPlaceholder.YEAR.placeholder,
                                releaseDateYear == null ? "--" : String.valueOf(releaseDateYear))
                       .replace(MediumPlaceholder.DIRECTOR.placeholder,
                                TextUtils.isEmpty(entity.getDirector()) ? "--" : entity.getDirector())
                       .replace(MediumPlaceholder.LOCATION.placeholder,
                                TextUtils.isEmpty(entity.getLocation()) ? "--" : entity.getLocation())
                       .replace(MediumPlaceholder.RATING.placeholder,
                                entity.getRating() == null ? "0.0" : String.format("%.1f",
                                                                                   entity.getRating()));
        // A template that reduces to "" yields null, so getCustomRow shows no row at all instead
        // of an empty one.
        return TextUtils.isEmpty(output) ? null : output;
    }

    /**
     * Used by Simple XML to rebuild a stored movie. Each parameter is matched to an attribute or
     * element by its annotation name, so these names must stay identical to the field annotations.
     * cloneMedium calls it too, so the checks below also apply to copies.
     */
    public Movie(
            @Attribute(name = "id") final int id,
            @Attribute(name = "cid") Integer customId,
            @Attribute(name = "tmdb_id") Integer tmdbId,
            @Attribute(name = "imdb_id") String imdbId,
            @Attribute(name = "barcode") String barcode,
            @Attribute(name = "format_id") int formatId,
            @Attribute(name = "res_id") Integer extendedFormats,

            @Element(name = "title") String title,
            @Element(name = "custom_title") String customTitle,
            @Element(name = "year") Integer year,
            @Element(name = "genre") String genre,
            @Element(name = "description") String description,
            @Element(name = "duration") Integer duration,
            @Element(name = "director") String director,
            @Element(name = "actors") String actors,
            @Element(name = "producer") String producer,
            @Element(name = "poster_path") String posterPath,
            @Element(name = "backdrop_path") String backdropPath,
            @Element(name = "note") String note,
            @Element(name = "rating") Double rating,
            @Element(name = "last_seen") Date lastSeen,
            @Element(name = "trailer_url") String trailerUrl,
            @Element(name = "lent") String lentTo,
            @Element(name = "production") String production,
            @Element(name = "companies") String companies,
            @Element(name = "cert") String certifications,
            @Element(name = "home") String homepage,
            @Element(name = "location") String location,
            @Element(name = "collectionId") Integer collectionId,
            @Element(name = "tags") String tags
    ) {
        super();
        this.id = id;
        this.title = title;
        this.customTitle = customTitle;
        // A zero or negative year is stored as null, e.g. 0 becomes null. Positive plain years and
        // positive timestamp-style values pass unchanged.
        this.year = year == null || year > 0 ? year : null;
        this.genre = genre;
        this.description = description;
        this.director = director;
        this.producer = producer;
        this.actors = actors;
        // A runtime of 0 or below means unknown and becomes null; rating and tmdbId below are
        // checked the same way.
        this.duration = duration == null || duration > 0 ? duration : null;
        this.posterPath = posterPath;
        this.backdropPath = backdropPath;
        this.formatId = formatId;
        this.extendedFormats = extendedFormats;
        this.note = note;
        this.rating = rating == null || rating > 0 ? rating : null;
        this.lastSeen = lastSeen;
        this.tmdbId = tmdbId == null || tmdbId > 0 ? tmdbId : null;
        this.imdbId = imdbId;
        this.barcode = barcode;
        this.trailerUrl = trailerUrl;
        this.customId = customId;
        this.lentTo = lentTo;
        this.production = production;
        this.companies = companies;
        this.certifications = certifications;
        this.homepage = homepage;
        this.location = location;
        this.collectionId = collectionId;
        this.tags = tags;
    }

    /**
     * Builds an unsaved entry from a TMDb search hit with only the fields a search result
     * provides. Genre, runtime and the other detail fields stay null.
     */
    public Movie(final SearchMovieResult result) {
        super();
        this.id = -1;
        this.tmdbId = result.getId();
        // Search hits carry no media format, so the generic OTHER format is used.
        this.formatId = MediumFormat.OTHER.id;
        this.title = result.getTitle();
        // Here title is the TMDb title and customTitle holds the original title, but only when it
        // differs. For example, title "A" with original "B" gives customTitle "B", and "A" with
        // "A" gives null.
        this.customTitle = Movie.getCustomTitle(result.getTitle(), result.getOriginalTitle());
        this.year = Movie.getDateInt(result.getReleaseDate());
        this.posterPath = result.getPosterPath();
        this.backdropPath = result.getBackdropPath();
        // A vote average of 0 or below is treated as "not rated" and kept as null.
        this.rating = result.getVoteAverage() <= 0 ? null : result.getVoteAverage();
    }

    /**
     * Builds an unsaved entry from full TMDb movie details, including transient values such as
     * status, revenue and budget that are not written to XML.
     */
    public Movie(
            final MovieDetails result) {
        super();
        this.id = -1;
        this.tmdbId = result.getId();
        this.imdbId = result.getImdbId();
        // Entries made while a public list is current get the OTHER format. Otherwise the user's
        // default format from AppSettings is used.
        this.formatId = CurrentMediumList.getInstance().isPublicList()
                        ? MediumFormat.OTHER.id
                        : AppSettings.defaultMediaFormat;
        // Resolution ids come from the default format; any failure in that lookup leaves them
        // null.
        this.extendedFormats = Movie.getResFormats();

        // Unlike the search-result constructor, title holds the original title here and
        // customTitle the TMDb title when the two differ.
        this.title = result.getOriginalTitle();
        this.customTitle = Movie.getCustomTitle(result.getOriginalTitle(), result.getTitle());
        this.year = Movie.getDateInt(result.getReleaseDate());
        // Genres are joined with " - " as separator.
        this.genre = FormatUtil.joinListWithSeparator("", " - ",
                                                      result.getGenres(),
                                                      -1);
        this.description = result.getOverview();
        this.duration = result.getRuntime() <= 0 ? null : result.getRuntime();
        this.posterPath = result.getPosterPath();
        this.backdropPath = result.getBackdropPath();
        this.rating = result.getVoteAverage() <= 0 ? null : result.getVoteAverage();
        // Countries and companies are joined one per line. Null lists are checked first so that
        // the join helper is never given null.
        this.production = result.getProductionCountries() == null
                          ? null
                          : FormatUtil.joinListWithSeparator("", "\n",
                                                             result.getProductionCountries(), 3);
        this.companies = result.getProductionCompanies() == null
                         ? null
                         : FormatUtil.joinListWithSeparator("", "\n",
                                                            result.getProductionCompanies(), 3);
        this.homepage = result.getHomepage();
        // Only the id of the collection is kept. The Collection object itself is attached later
        // through setCollection.
        this.collectionId = result.getBelongsToCollection() == null
                            ? null
                            : result.getBelongsToCollection().getId();
        this.status = result.getStatus();
        this.revenue = result.getRevenue();
        this.budget = result.getBudget();
    }

    /**
     * @return if customTitle != title then customTitle else null
     */
    private static String getCustomTitle(final String titleA, final String titleB) {
        // Returns titleB only when it differs from titleA. titleA must be non-null, and the
        // comparison is case-sensitive, so "Alien" against "ALIEN" keeps "ALIEN".
        return (titleA.equals(titleB)) ? null : titleB;
    }

    private static Integer getResFormats() {
        Integer resId = null;
        try {
            // Any exception during the lookup, from any cause, is swallowed, so the caller gets
            // null instead of a crash.
            resId = MediumFormat.getNextMatchingFormat(AppSettings.defaultMediaFormat, null)
                                .defaultResIds;
        } catch (final Exception e) {
        }
        return resId;
    }

    @Override
    public Movie cloneMedium() {
        // Copies the persisted fields through the XML constructor with id -1, so the copy counts
        // as a new record and gets the same positive-value checks. The caches, actorNames,
        // characters, collection and reloadDate are not copied.
        final Movie movie = new Movie(-1,
                                      this.customId, this.tmdbId, this.imdbId,
                                      this.barcode,
                                      this.formatId, this.extendedFormats,
                                      this.title, this.customTitle, this.year, this.genre,
                                      this.description,
                                      this.duration, this.director, this.actors, this.producer,
                                      this.posterPath, this.backdropPath,
                                      this.note, this.rating, this.lastSeen,
                                      this.trailerUrl, this.lentTo,
                                      this.production, this.companies,
                                      this.certifications,
                                      this.homepage, this.location, this.collectionId, this.tags);
        // These transient values are not constructor parameters and must be set afterwards, or the
        // copy would lose them.
        movie.setRevenue(this.getRevenue());
        movie.setBudget(this.getBudget());
        movie.setStatus(this.getStatus());
        movie.setSourceList(this.sourceList);
        return movie;
    }

    public String getActorNames() {
        return this.actorNames;
    }

    public String getActors() {
        return this.actors;
    }

    @Override
    public String getBackdropPath() {
        return this.backdropPath;
    }

    public String getBarcode() {
        return this.barcode;
    }

    public Integer getBudget() {
        return this.budget;
    }

    public String getCertifications() {
        return this.certifications;
    }

    public java.util.List<Character> getCharacters() {
        return this.characters;
    }

    public Collection getCollection() {
        return this.collection;
    }

    public Integer getCollectionId() {
        return this.collectionId;
    }

    public String getCompanies() {
        return this.companies;
    }

    @Override
    public Integer getCustomId() {
        return this.customId;
    }

    @Override
    public String getCustomRow() {
        // Returns a row only when the setting is switched on and a template exists. For example,
        // with showCustomRow false the result is null even if a template is set.
        return AppSettings.showCustomRow && !TextUtils.isEmpty(AppSettings.customRow) ?
                Movie.replacePlaceholders(AppSettings.customRow, this) : null;
    }

    @Override
    public String getCustomTitle() {
        return this.customTitle;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDirector() {
        return this.director;
    }

    @Override
    public Integer getDuration() {
        return this.duration;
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
        return this.genre;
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

    @Override
    public Date getLastSeen() {
        return this.lastSeen;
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

    @Override
    public String getPosterPath() {
        return this.posterPath;
    }

    public String getProducer() {
        return this.producer;
    }

    public String getProduction() {
        return this.production;
    }

    @Override
    public Double getRating() {
        return this.rating;
    }

    @Override
    public Date getReleaseDate() {
        // The stored year is turned into a Date once and cached, so later calls return the same
        // Date object until setYear clears it.
        if (this.internalReleaseDate != null) {
            return this.internalReleaseDate;
        } else if (this.year != null) {
            // A magnitude above 10000 means the value is a time stamp in units of 10000 ms. For
            // example, 137000000 becomes 1370000000000 ms, a date in 2013.
            if (Math.abs(this.year) > 10000L) {
                this.internalReleaseDate = new Date(this.year * 10000L);
                return this.internalReleaseDate;
            } else if (this.year != 0) {
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, this.year.intValue());
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                this.internalReleaseDate = calendar.getTime();
                return this.internalReleaseDate;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Integer getReleaseDateYear() {
        // The log text is built on every call, including the Date conversion, regardless of the
        // log level.
        Log.v(TAG, "getReleaseDateYear:" +
                  (this.year == null ?
                          null :
                          this.year < 10000 ? this.year : 1900 + new Date(this.year * 10000L).getYear()));
        // Values below 10000 in magnitude are returned as they are. Larger values are read as time
        // stamps, and Date.getYear counts from 1900 in local time, so 137000000 gives 113 + 1900 =
        // 2013.
        return this.year != null ?
                Math.abs(this.year) < 10000 ?
                        this.year :
                        1900 + new Date(this.year * 10000L).getYear() :
                null;
    }

    public Long getReloadDate() {
        return this.reloadDate;
    }

    public Integer getRevenue() {
        return this.revenue;
    }

    @Override
    public String getSortingTitle() {
        // The custom title is preferred unless it is empty or the user chose to see original
        // titles.
        String title;
        if (!TextUtils.isEmpty(this.customTitle) && !AppSettings.showOriginalTitle) {
            title = this.customTitle;
        } else {
            title = this.title;
        }
        // Article stripping only runs when it is enabled and an article is set. Otherwise the
        // chosen title is returned unchanged and nothing is cached.
        if (AppSettings.ignoreArticle && !TextUtils.isEmpty(AppSettings.articleToIgnore)) {
            // Once built, the cached value is reused until setTitle or setCustomTitle clears it.
            // Changing showOriginalTitle or articleToIgnore later does not refresh it.
            if (this.sortingTitle != null) {
                title = this.sortingTitle;
            } else {
                // replaceFirst reads articleToIgnore as a regular expression and removes its match
                // at the start of the title. With "The " as the article, "The Matrix" becomes
                // "Matrix".
                this.sortingTitle = title.replaceFirst(
                        "^" + AppSettings.articleToIgnore, "").trim();
                title = this.sortingTitle;
            }
            return title;
        } else {
            return title;
        }
    }

    public ListEntity getSourceList() {
        return this.sourceList;
    }

    public String getStatus() {
        return this.status;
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

    public String getTrailerUrl() {
        return this.trailerUrl;
    }

    public boolean hasTmdbId() {
        // Null, zero and negative ids all count as "no TMDb id".
        return this.tmdbId != null && this.tmdbId > 0;
    }

    public boolean isBackdropFilePath() {
        // A backdrop path with the "file:" prefix points to a local file; any other path is not
        // one.
        return (this.backdropPath != null) && this.backdropPath.startsWith("file:");
    }

    @SuppressLint("DefaultLocale")
    @Override
    public boolean matches(final String anyText) {
        // Only the field values are lowercased, so callers must pass anyText already in lowercase.
        // Title must be non-null, while the other fields are checked for null. toLowerCase uses
        // the default locale.
        return this.getTitle().toLowerCase().contains(anyText) ||
               (this.getCustomTitle() != null && this.getCustomTitle()
                                                     .toLowerCase()
                                                     .contains(anyText)) ||
               (this.getActors() != null && this.getActors().toLowerCase().contains(anyText)) ||
               (this.getDirector() != null && this.getDirector()
                                                  .toLowerCase()
                                                  .contains(anyText));
    }

    public void setActorNames(final String actorNAmes) {
        // Logs the value only when the Threshold setting allows verbose output.
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v(TAG, "setActorNAmes:" + actorNAmes);
        }
        this.actorNames = actorNAmes;
    }

    public void setActors(final String actors) {
        this.actors = actors;
    }

    public void setBackdropPath(final String backdropPath) {
        this.backdropPath = backdropPath;
    }

    public void setBarcode(final String barcode) {
        this.barcode = barcode;
    }

    public void setBudget(final Integer budget) {
        this.budget = budget;
    }

    public void setCertifications(final String cert) {
        this.certifications = cert;
    }

    public void setCharacters(final java.util.List<Character> characters) {
        this.characters = characters;
    }

    public void setCollection(final Collection collection) {
        this.collection = collection;
    }

    public void setCollectionId(final Integer collectionId) {
        this.collectionId = collectionId;
    }

    public void setCompanies(final String companies) {
        this.companies = companies;
    }

    public void setCustomId(final Integer customId) {
        // Zero or negative custom ids are stored as null.
        this.customId = customId == null || customId > 0 ? customId : null;
    }

    public void setCustomTitle(final String customTitle) {
        this.customTitle = customTitle;
        // Clears the cached sorting title so that the next getSortingTitle call uses the new
        // value.
        this.sortingTitle = null;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setDirector(final String director) {
        this.director = director;
    }

    public void setDuration(final Integer duration) {
        // Zero or negative runtimes are stored as null, as in the XML constructor.
        this.duration = duration == null || duration > 0 ? duration : null;
    }

    public void setExtendedFormats(final Integer extendedFormats) {
        this.extendedFormats = extendedFormats;
    }

    /**
     * @param formatId the formatId to set
     */
    public void setFormatId(final int formatId) {
        this.formatId = formatId;
    }

    public void setGenre(final String genre) {
        this.genre = genre;
    }

    public void setHomepage(final String homepage) {
        this.homepage = homepage;
    }

    /**
     * @param id the id to set
     */
    public void setId(final int id) {
        this.id = id;
    }

    public void setImdbId(final String imbdId) {
        this.imdbId = imbdId;
    }

    @Override
    public void setLastSeen(final Date lastViewed) {
        this.lastSeen = lastViewed;
    }

    public void setLentTo(final String lentTo) {
        this.lentTo = lentTo;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public void setNote(final String note) {
        this.note = note;
    }

    public void setPosterPath(final String posterPath) {
        this.posterPath = posterPath;
    }

    public void setProducer(final String producer) {
        this.producer = producer;
    }

    public void setProduction(final String production) {
        this.production = production;
    }

    public void setRating(final Double rating) {
        this.rating = rating == null || rating > 0 ? rating : null;
    }

    public void setReloadDate(final Long reloadDate) {
        this.reloadDate = reloadDate;
    }

    public void setRevenue(final Integer revenue) {
        this.revenue = revenue;
    }

    public void setSourceList(final ListEntity sourceList) {
        this.sourceList = sourceList;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setTags(final String tags) {
        this.tags = tags;
    }

    public void setTitle(final String title) {
        this.title = title;
        this.sortingTitle = null;
    }

    public void setTmdbId(final Integer tmdbId) {
        this.tmdbId = tmdbId == null || tmdbId > 0 ? tmdbId : null;
    }

    public void setTrailerUrl(final String trailerUrl) {
        this.trailerUrl = trailerUrl;
    }

    public void setYear(final Integer year) {
        // Only 0 becomes null here, so a negative value is kept, unlike in the XML constructor.
        this.year = year == null || year == 0 ? null : year;
        // Clears the cached release date so that getReleaseDate converts the new year on its next
        // call.
        this.internalReleaseDate = null;
    }

    @Override
    public String toString() {
        // The lastSeen field is printed under the label lastViewed.
        return "Movie [id=" + this.id + ", title=" + this.title + ", customTitle="
               + this.customTitle + ", formatId=" + this.formatId + ", lastViewed="
               + this.lastSeen + ", tmdbId=" + this.tmdbId + ", imdbId=" + this.imdbId
               + ", barcode=" + this.barcode +
            ", cert=" + certifications +
            ", collectionId=" + collectionId +
            " [sourecList=" + sourceList +
            "]" +
            "]";
    }

    /**
     * Fills a single Movie created with id -1 step by step. Most text setters turn "" into null,
     * and most numeric setters drop values that are not positive.
     */
    public static class Builder {
        final Movie movie;

        public Builder() {
            movie = new Movie(-1);
        }

        public static Builder getInstance() {
            return new Builder();
        }

        public Movie create() {
            // Returns the same instance the builder holds, so any later with call on this builder
            // still changes the returned Movie.
            return movie;
        }

        public Builder withActors(final String actors) {
            // TextUtils.isEmpty treats both null and "" as empty, so either one is stored as null.
            movie.actors = TextUtils.isEmpty(actors) ? null : actors;
            return this;
        }

        public Builder withBackdropPath(final String backdropPath) {
            movie.backdropPath = TextUtils.isEmpty(backdropPath) ? null : backdropPath;
            return this;
        }

        public Builder withBarcode(final String barcode) {
            movie.barcode = TextUtils.isEmpty(barcode) ? null : barcode;
            return this;
        }

        public Builder withBudget(final Integer budget) {
            // A budget of 10000 or less is treated as unknown, e.g. 10000 becomes null while 10001
            // is kept; withRevenue uses the same limit.
            movie.budget = (budget == null || budget <= 10000) ? null : budget;
            return this;
        }

        public Builder withCertifications(final String certifications) {
            movie.certifications = TextUtils.isEmpty(certifications) ? null : certifications;
            return this;
        }

        public Builder withCollectionId(Integer collectionId) {
            movie.collectionId = collectionId == null || collectionId <= 0 ? null : collectionId;
            return this;
        }

        public Builder withCompanies(final String companies) {
            movie.companies = TextUtils.isEmpty(companies) ? null : companies;
            return this;
        }

        public Builder withCustomId(final Integer customId) {
            movie.customId = customId;
            return this;
        }

        public Builder withCustomTitle(final String customTitle) {
            movie.customTitle = TextUtils.isEmpty(customTitle) ? null : customTitle;
            return this;
        }

        public Builder withDescription(final String description) {
            movie.description = TextUtils.isEmpty(description) ? null : description;
            return this;
        }

        public Builder withDirector(final String director) {
            movie.director = TextUtils.isEmpty(director) ? null : director;
            return this;
        }

        public Builder withDuration(final Integer duration) {
            movie.duration = duration == null || duration <= 0 ? null : duration;
            return this;
        }

        public Builder withExtendedFormats(Integer extendedFormats) {
            movie.extendedFormats = extendedFormats;
            return this;
        }

        public Builder withFormatId(final int formatId) {
            movie.formatId = formatId;
            return this;
        }

        public Builder withGenre(final String genre) {
            movie.genre = TextUtils.isEmpty(genre) ? null : genre;
            return this;
        }

        public Builder withHomepage(final String homepage) {
            movie.homepage = TextUtils.isEmpty(homepage) ? null : homepage;
            return this;
        }

        public Builder withId(final int id) {
            movie.id = id;
            return this;
        }

        public Builder withImdbId(final String imdbId) {
            movie.imdbId = TextUtils.isEmpty(imdbId) ? null : imdbId;
            return this;
        }

        public Builder withLastSeen(final Date lastSeen) {
            movie.lastSeen = lastSeen;
            return this;
        }

        public Builder withLentTo(final String lentTo) {
            movie.lentTo = TextUtils.isEmpty(lentTo) ? null : lentTo;
            return this;
        }

        public Builder withLocation(final String location) {
            movie.location = TextUtils.isEmpty(location) ? null : location;
            return this;
        }

        public Builder withNote(final String note) {
            movie.note = TextUtils.isEmpty(note) ? null : note;
            return this;
        }

        public Builder withPosterPath(final String posterPath) {
            movie.posterPath = TextUtils.isEmpty(posterPath) ? null : posterPath;
            return this;
        }

        public Builder withProducer(final String producer) {
            movie.producer = TextUtils.isEmpty(producer) ? null : producer;
            return this;
        }

        public Builder withProduction(final String production) {
            movie.production = TextUtils.isEmpty(production) ? null : production;
            return this;
        }

        public Builder withRating(final Double rating) {
            // Using !(rating > 0) also turns NaN into null, because NaN > 0 is false.
            movie.rating = rating == null || !(rating > 0) ? null : rating;
            return this;
        }

        public Builder withReloadDate(final Long reloadDate) {
            movie.reloadDate = reloadDate;
            return this;
        }

        public Builder withRevenue(final Integer revenue) {
            movie.revenue = revenue == null || revenue <= 10000 ? null : revenue;
            return this;
        }

        public Builder withStatus(final String status) {
            movie.status = TextUtils.isEmpty(status) ? null : status;
            return this;
        }

        public Builder withTags(String tags) {
            movie.tags = TextUtils.isEmpty(tags) ? null : tags;
            return this;
        }

        public Builder withTitle(final String title) {
            // Stored as given, even if null or empty. getSortingTitle and matches call methods on
            // the title, so it should be set before those are used.
            movie.title = title;
            return this;
        }

        public Builder withTmdbId(final Integer tmdbId) {
            // Not checked here, unlike setTmdbId, so 0 or a negative value is stored as it is.
            movie.tmdbId = tmdbId;
            return this;
        }

        public Builder withTrailerUrl(final String trailerUrl) {
            movie.trailerUrl = TextUtils.isEmpty(trailerUrl) ? null : trailerUrl;
            return this;
        }

        public Builder withYear(final Integer year) {
            // Stored without the zero check of setYear. Values above 10000 in magnitude are later
            // read as time stamps by getReleaseDate.
            movie.year = year;
            return this;
        }
    }
}
