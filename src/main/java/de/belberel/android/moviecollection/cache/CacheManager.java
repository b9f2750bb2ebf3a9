/*
 * Process-wide in-memory cache for media data. Static maps keyed by TMDB id, IMDb id or list
 * category code hold movies, series, actors, credits, releases, collections, ratings, public list
 * pages and tags. Every kind is stored through a put method, and most are read through a get or
 * has method. All state is static and created in the static initializer, so every caller shares
 * the same entries for the life of the process. Verbose logging runs only when
 * Threshold.reachesLimit(Log.VERBOSE) is true.
 */
package de.belberel.android.moviecollection.cache;

import android.util.Log;
import android.util.SparseArray;

import de.belberel.android.moviecollection.app.ListCategory;
import de.belberel.android.moviecollection.db.entities.Actor;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Ratings;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.net.tmdb.model.ActorCredits;
import de.belberel.android.moviecollection.net.tmdb.model.CollectionResult;
import de.belberel.android.moviecollection.net.tmdb.model.CreditsResult;
import de.belberel.android.moviecollection.net.tmdb.model.MovieImagesResult;
import de.belberel.android.moviecollection.net.tmdb.model.MovieReleasesResult;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMoviePage;
import de.belberel.android.moviecollection.net.tmdb.model.TrailerData;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheManager {

    /**
     * SparseArray maps int keys to values without boxing and keeps its keys sorted, which the
     * append calls below rely on for speed.
     */
    private static SparseArray<Movie> movies;
    private static SparseArray<Series> series;
    private static SparseArray<SearchMoviePage> showDetails;
    private static SparseArray<CollectionResult> collectionInfo;
    private static SparseArray<Actor> actors;
    private static SparseArray<ActorCredits> actorCredits;
    private static SparseArray<MovieImagesResult> seriesDetails;
    /**
     * Ratings are the only map keyed by a String: the value of getImdbId rather than an int id.
     */
    private static Map<String, Ratings> ratingsByImdbId;
    /**
     * Holds the List<TrailerData> per movie id that putCastList stores and that getMovieTrailers
     * and hasMovieTrailers read.
     */
    private static SparseArray<List<TrailerData>> castLists;
    private static SparseArray<MovieReleasesResult> movieReleases;
    private static Set<Tag> tags;
    private static SparseArray<CreditsResult> movieCredits;

    static {
        movies = new SparseArray<Movie>();
        series = new SparseArray<Series>();
        seriesDetails = new SparseArray<MovieImagesResult>();
        ratingsByImdbId = new HashMap<String, Ratings>();
        castLists = new SparseArray<List<TrailerData>>();
        movieReleases = new SparseArray<MovieReleasesResult>();
        showDetails = new SparseArray<SearchMoviePage>();
        collectionInfo = new SparseArray<CollectionResult>();
        actors = new SparseArray<Actor>();
        actorCredits = new SparseArray<ActorCredits>();
        movieCredits = new SparseArray<CreditsResult>();
        tags = new HashSet<Tag>();
    }

    public static Movie getMovie(int id) {
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("CacheManager", "getMovie:" + id);
        }
        // Expects hasMovie(id) to be true, because get returns null for an unknown id and
        // cloneMedium is then called on that result. Callers receive the result of cloneMedium,
        // not the cached instance.
        return movies.get(id).cloneMedium();
    }

    public static MovieReleasesResult getMovieReleases(Integer movieId) {
        if (movieId != null) {
            if (Threshold.reachesLimit(Log.VERBOSE)) {
                Log.v("CacheManager", "getMovieReleasesResult:" + movieId);
            }
            return movieReleases.get(movieId);
        }
        return null;
    }

    public static SearchMoviePage getPublicPage(ListCategory category) {
        // Public pages are keyed by the category's code, so each ListCategory holds one page and a
        // later put replaces it.
        return showDetails.get(category.getCode());
    }

    public static final void clearMovies() {
        movies.clear();
    }

    public static void putMovieCredits(int id, CreditsResult credits) {
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("CacheManager", "putMovieCreditsResult:" + id);
        }
        movieCredits.put(id, credits);
    }

    public static void putCastList(int movieId, List<TrailerData> cast) {
        // Removing and then appending replaces any entry for the id. append is cheap when the id
        // is larger than every key already present, and otherwise falls back to an ordinary sorted
        // insert.
        castLists.remove(movieId);
        castLists.append(movieId, cast);
    }

    public static void putActor(Actor actor) {
        if (actor != null) {
            actors.put(actor.getId(), actor);
        }
    }

    public static void putMovie(Movie movie) {
        if (movie != null) {
            if (Threshold.reachesLimit(Log.VERBOSE)) {
                Log.v("CacheManager", "putMovieReleasesResult:" + movie.getTmdbId());
            }
            movies.remove(movie.getTmdbId());
            movies.append(movie.getTmdbId(), movie);
        }
    }

    public static void putRatings(Ratings ratings) {
        // ratings must be non-null, since getImdbId is called on it. A second entry with the same
        // IMDb id replaces the first.
        ratingsByImdbId.put(ratings.getImdbId(), ratings);
    }

    public static void putSeries(Series showDetails) {
        if (showDetails != null) {
            series.remove(showDetails.getTmdbId());
            series.append(showDetails.getTmdbId(), showDetails);
        }
    }

    public static void putTag(Tag tag) {
        // Only saved tags (id 0 or above) are kept. The set drops duplicates by Tag's
        // equals/hashCode.
        if (tag != null && tag.getId() >= 0) {
            tags.add(tag);
        }
    }

    public static void putActorCredits(ActorCredits actorCredits) {
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("CacheManager", "putActorCreditsResult:" + actorCredits.getId());
        }
        // The credits object supplies its own id as the key, so it must be non-null.
        CacheManager.actorCredits.put(actorCredits.getId(), actorCredits);
    }

    public static void putCollectionInfo(CollectionResult info) {
        if (info != null) {
            collectionInfo.put(info.getId(), info);
        }
    }

    public static void putSeriesDetails(MovieImagesResult details) {
        if (details != null) {
            seriesDetails.remove(details.getTmdbId());
            seriesDetails.append(details.getTmdbId(), details);
        }
    }

    public static void putMovieReleases(MovieReleasesResult releases) {
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("CacheManager", "putMovieReleasesResult:" + releases.getMovieId());
        }
        // Unlike the other keyed puts there is no remove first. append on an existing key replaces
        // the entry, just as put would.
        movieReleases.append(releases.getMovieId(), releases);
    }

    public static void putPublicPage(ListCategory category, SearchMoviePage page) {
        showDetails.put(category.getCode(), page);
    }

    public static boolean hasRatings(String imdbId) {
        // A null id yields false without a lookup.
        return imdbId != null ? ratingsByImdbId.containsKey(imdbId) : false;
    }

    public static Ratings getRatings(String imdbId) {
        return ratingsByImdbId.get(imdbId);
    }

    public static final void clearSeries() {
        series.clear();
    }

    public static boolean hasMovie(int id) {
        return movies.indexOfKey(id) >= 0;
    }

    public static boolean hasMovieReleases(Integer movieId) {
        // Takes an Integer, so a null id is answered with false before any unboxing.
        return movieId != null && movieReleases.indexOfKey(movieId) >= 0;
    }

    public static Series getSeries(int id) {
        // Same rule as getMovie: the id must be present (see hasSeries), and the cloneMedium
        // result is returned.
        return series.get(id).cloneMedium();
    }

    public static Set<Tag> getTags() {
        // Returns the shared set itself, so changes made by the caller alter the cache.
        return tags;
    }

    public static boolean hasSeries(int id) {
        return series.indexOfKey(id) >= 0;
    }

    public static List<TrailerData> getMovieTrailers(int movieId) {
        // Returns null when nothing is stored for the id. hasMovieTrailers tells that case apart
        // from a stored null list.
        return castLists.get(movieId);
    }

    public static boolean hasMovieTrailers(int movieId) {
        return castLists.indexOfKey(movieId) >= 0;
    }

    public static Actor getActor(int id) {
        // Returns the cached instance, or null for an unknown id, with no clone, unlike getMovie.
        return actors.get(id);
    }

    public static CreditsResult getMovieCredits(int id) {
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("CacheManager", "getMovieCreditsResult:" + id);
        }
        return movieCredits.get(id);
    }

    public static ActorCredits getActorCredits(int id) {
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("CacheManager", "getActorCreditsResult:" + id);
        }
        return actorCredits.get(id);
    }
}
