/*
 * Calls the media repository against a local HTTP server that StandIns.start() launches once for
 * the class. The tests cover title search, public list paging, movie and series details, lookup by
 * external ID and building image URLs. Each test gets the repository from
 * MCContext.getMediaRepository() and checks the parsed model objects against the titles, counts
 * and IDs that the server returns. The server's base address is kept so that the image test can
 * compare the configured poster URL with it.
 */
package de.belberel.android.moviecollection.net.tmdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.app.ListCategory;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.net.tmdb.TmdbUrls.ExternalSource;
import de.belberel.android.moviecollection.net.tmdb.model.MovieResultList;
import de.belberel.android.moviecollection.net.tmdb.model.MovieTrailersResult;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMoviePage;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMovieResult;
import de.belberel.android.moviecollection.net.tmdb.model.SortedSearchMoviePage;
import de.belberel.android.moviecollection.net.tmdb.model.SortedSearchSeriesPage;
import de.belberel.android.moviecollection.util.AppSettings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * The TMDB client against the local stand-in, called the way the tasks call it (SearchEntityByTitleTask,
 * LoadPublicListTask, MovieDetailsTask, LoadSeriesDetailsTask, LoadSeasonDetailsTask,
 * SearchEntityByImdbIdTask). One server for the class: the client keeps the configuration, and with it
 * the image address, for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MCContext.class)
public class TmdbClientStandInTest {

    /**
     * Base address of the server; the image test appends "t/p/..." to it directly, so it must end
     * with a slash.
     */
    private static String base;

    @BeforeClass
    public static void startStandIn() throws Exception {
        base = StandIns.start();
    }

    @Test
    public void titleSearchFindsMoviesOnTwoPagesAndSeries() throws Exception {
        // Both movie pages are fetched so that titles from all of page one and from the first hit
        // of page two can be merged below.
        SortedSearchMoviePage first = MCContext.getMediaRepository().searchMovies("harbor", "0", AppSettings.locale, 1);
        SortedSearchMoviePage second = MCContext.getMediaRepository().searchMovies("harbor", "0", AppSettings.locale, 2);
        SortedSearchSeriesPage series = MCContext.getMediaRepository().searchSeries("harbor", AppSettings.locale, 1);

        assertEquals(2, first.getTotalPages());
        // The set merges titles, so a title repeated across the two pages counts once; six
        // distinct titles are expected, and a duplicate would lower the count and fail the test.
        Set<String> titles = new HashSet<String>();
        for (SearchMovieResult result : first.getResults()) {
            titles.add(result.getTitle());
        }
        titles.add(second.getResults().get(0).getTitle());
        assertEquals(6, titles.size());
        assertTrue(titles.contains("Paper Harbor"));
        assertEquals("Harbor Watch", series.getResults().get(0).getTitle());
    }

    @Test
    public void searchWithoutHitGivesNothing() throws Exception {
        // A search without hits returns null, not an empty page, so callers must check for null
        // before reading results.
        assertNull(MCContext.getMediaRepository().searchMovies("no such title", "0", AppSettings.locale, 1));
        assertNull(MCContext.getMediaRepository().searchSeries("no such title", AppSettings.locale, 1));
    }

    @Test
    public void publicListSecondPage() throws Exception {
        // -1 requests the first page, as the asserted getPage of 1 shows; the next request asks
        // for getPage()+1, so page 2, the way paging onward works.
        SearchMoviePage first = MCContext.getMediaRepository().fetchPage(ListCategory.POPULAR, -1);
        SearchMoviePage second = MCContext.getMediaRepository().fetchPage(ListCategory.POPULAR, first.getPage() + 1);

        assertEquals(1, first.getPage());
        assertEquals(3, first.getTotalPages());
        assertEquals(2, second.getPage());
        assertEquals(5, second.getResults().size());
        assertEquals("Harbor Lights Parade", second.getResults().get(0).getTitle());
    }

    @Test
    public void movieDetailsWithCreditsAndTrailers() throws Exception {
        Movie movie = MCContext.getMediaRepository().loadMovie(5001, AppSettings.locale);
        MovieTrailersResult trailers = MCContext.getMediaRepository().loadMovieTrailers(5001, AppSettings.locale);

        assertEquals("Lantern Harbor", movie.getTitle());
        assertEquals("Helena Brandt", movie.getDirector());
        // Each actor is stored as one string of three '#'-separated fields that begins with the
        // numeric person id.
        assertTrue(movie.getActors().contains("101#Mara Ellison#Ada Rook"));
        assertEquals(3, movie.getCharacters().size());
        // The collection id is a boxed Integer and may be null for movies outside a collection, so
        // intValue is only safe because this movie belongs to one.
        assertEquals(9001, movie.getCollectionId().intValue());
        assertEquals(2, trailers.getTrailers().size());
        assertEquals("lh2004trl01", trailers.getTrailers().get(0).getSource());
    }

    @Test
    public void seriesWithSeasonEpisodes() throws Exception {
        Series series = MCContext.getMediaRepository().fetchSeries(7001, AppSettings.locale);
        Season season = MCContext.getMediaRepository().fetchSeason(7001, 1, AppSettings.locale);

        assertEquals("Harbor Watch", series.getTitle());
        assertEquals(2, series.getSeasons().size());
        assertEquals(3, season.getEpisodes().size());
        assertEquals("Fog Bank", season.getEpisodes().get(1).getEpisodeName());
    }

    @Test
    public void imdbIdFound() throws Exception {
        MovieResultList found = MCContext.getMediaRepository().searchByExternalId(ExternalSource.IMDB, "tt9100003", AppSettings.locale);

        assertEquals(1, found.getResultCount());
        assertEquals("Lantern Harbor: The Last Ferry", found.getMovies().get(0).getTitle());
    }

    @Test
    public void imageUrlFromConfiguration() throws Exception {
        // The repository builds the URL from the image address in the configuration the server
        // returned; width 342 becomes the "w342" size segment, and the caller appends the file
        // path.
        String url = MCContext.getMediaRepository().getPosterUrlForWidth(342) + "/lantern-harbor.png";

        assertEquals(base + "t/p/w342/lantern-harbor.png", url);
        // A real request to the built URL checks that the server serves a PNG there, not just that
        // the string matches.
        HttpURLConnection image = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/png", image.getContentType());
        // disconnect releases the connection once status and content type have been read.
        image.disconnect();
    }
}
