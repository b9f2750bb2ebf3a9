/*
 * Exercises the database layer through the DAOs of MovieCollectionOpenHelper. It covers saving and
 * reading movies, series with seasons and episodes, tags and ratings; creating, renaming and
 * deleting lists along with their tables; the 40-title limit enforced with MovieStoreException;
 * sorting and filtering through CurrentMediumList; and the upgrade from schema version 12 to 13.
 * newList saves a list and then reloads all lists through MCContext, because the reloaded entity
 * carries the table name that the movie and series DAOs need. setUp deactivates ImportCounter
 * before each test and takes the shared database from MCContext.
 */
package de.belberel.android.moviecollection.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.ImportCounter;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.converter.TagSetConverter;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.Episode;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Ratings;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.filter.FilterBuilder;
import de.belberel.android.moviecollection.sorting.ComparatorRegistry;
import de.belberel.android.moviecollection.util.FormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Every test uses the shared helper from MCContext; only the upgrade test opens a second
     * helper of its own.
     */
    private MovieCollectionOpenHelper db;

    @Before
    public void setUp() {
        // ImportCounter is process-wide; a new app process starts it afresh.
        ImportCounter.deactivate();
        db = MCContext.getDatabase();
    }

    private ListEntity newList(final String name, final ListType type) {
        // An id of -1 marks a list not yet stored; save with true creates it and sets the id that
        // the loop below matches on.
        final ListEntity list = new ListEntity(-1, null, name, 9, 0, type.getId());
        db.getListDao().save(list, true);
        // as the app does after a change, the lists are read again, now with their table names
        for (final ListEntity saved : MCContext.loadListEntities()) {
            if (saved.getId() == list.getId()) {
                return saved;
            }
        }
        // Reached when no reloaded list has the new id.
        throw new AssertionError("list not saved");
    }

    /**
     * Every test movie gets the DVD format; genre and rating may be null.
     */
    private static Movie movie(final String title, final String genre, final Double rating) {
        return Movie.Builder.getInstance().withTitle(title).withGenre(genre).withRating(rating)
                .withFormatId(MediumFormat.DVD.id).create();
    }

    @Test
    public void moviesSeriesTagsAndRatingsAreReadBack() throws Exception {
        final ListEntity films = newList("Films", ListType.MOVIES);
        // save returns the new tag's id as a long, which Tag takes as an int.
        final long tagId = db.getTagDao().save(new Tag(-1, "Signed"));
        final Movie movie = movie("Alpha", "Drama", 7.5);
        movie.setBudget(1000000);
        // Tags are stored as the id string that TagSetConverter builds from a set of tags.
        movie.setTags(TagSetConverter.toIdString(new HashSet<Tag>(Arrays.asList(new Tag((int) tagId, "Signed")))));
        db.getMovieDao().saveMovie(movie, films);

        final Movie read = db.getMovieDao().getMovieById(movie.getId(), films);
        assertEquals("Alpha", read.getTitle());
        assertEquals(Integer.valueOf(1000000), read.getBudget());
        // fromIdString gives back a set, so the check does not depend on the order in the id
        // string.
        assertEquals(Collections.singleton(new Tag((int) tagId, "Signed")), TagSetConverter.fromIdString(read.getTags()));
        // the built-in tags, the first of which has id 0, are read and cached too
        assertTrue(db.getTagDao().getAll().contains(new Tag(0, "Director's cut")));
        assertTrue(CacheManager.getTags().contains(new Tag(0, "Director's cut")));

        db.getRatingsDao().saveRatings(new Ratings("tt0000001", 5L, 8.1, 91.0, 77, false));
        // Ratings are read back by the same IMDb id string they were saved under.
        final Ratings ratings = db.getRatingsDao().loadRatings("tt0000001");
        assertEquals(8.1, ratings.getImdbRating(), 0.0);
        assertEquals(Integer.valueOf(77), ratings.getMetascoreRating());

        final ListEntity shows = newList("Shows", ListType.SERIES);
        final Date edited = FormatUtil.parseIsoDate("2014-05-13");
        final Date seen = FormatUtil.parseIsoDate("2017-07-14");
        final Episode episode = new Episode(-1, 11, null, 1, "Pilot", null, "/still.jpg", "Disc 1", null, edited, seen);
        final Season season = new Season(1, null, null, MediumFormat.BLU_RAY.id);
        season.setEpisodes(new ArrayList<Episode>(Arrays.asList(episode)));
        final Series series = new Series(-1);
        series.setTitle("Show");
        series.setSeasons(new ArrayList<Season>(Arrays.asList(season)));
        // saveSeries writes the series together with its nested season and episode.
        db.getSeriesDao().saveSeries(series, shows);

        final Series readSeries = db.getSeriesDao().getSeries(series.getId(), shows);
        assertEquals("Show", readSeries.getTitle());
        assertEquals(1, readSeries.getSeasons().size());
        // Episodes are loaded by the id the season got on save, taken from the series as it was
        // read back.
        final List<Episode> episodes = db.getEpisodeDao().loadEpisodes(readSeries.getSeasons().get(0).getId());
        assertEquals("Disc 1", episodes.get(0).getLocation());
        // Both dates read back equal to the values parsed before saving.
        assertEquals(edited, episodes.get(0).getLastEdited());
        assertEquals(seen, episodes.get(0).getLastSeen());
    }

    @Test
    public void seriesDeletedInOneListKeepsSeasonsOfTheSameIdInAnother() throws Exception {
        final ListEntity first = newList("First", ListType.SERIES);
        final ListEntity second = newList("Second", ListType.SERIES);
        // The same one-season series is saved in both lists, so each list holds a series with id
        // 1.
        for (final ListEntity list : Arrays.asList(first, second)) {
            final Series series = new Series(-1);
            series.setTitle("Show");
            series.setSeasons(new ArrayList<Season>(Arrays.asList(new Season(1, null, null, MediumFormat.DVD.id))));
            db.getSeriesDao().saveSeries(series, list);
        }
        // each list table numbers its series from 1
        db.getSeriesDao().deleteSeries(1, first.getId(), first.getListTableName());
        // Seasons are looked up by series id and list id, so deleting series 1 from the first list
        // leaves season 1 of the second list in place.
        assertEquals(0, db.getSeasonDao().loadSeasons(1, first.getId()).size());
        assertEquals(1, db.getSeasonDao().loadSeasons(1, second.getId()).size());
    }

    @Test
    public void listsAreCreatedRenamedAndDeleted() {
        final ListEntity list = newList("Wishlist", ListType.MOVIES);

        list.setListName("Wanted");
        // save with false updates the stored row instead of creating a new list.
        db.getListDao().save(list, false);
        ListEntity renamed = null;
        for (final ListEntity entity : db.getListDao().getAll()) {
            if (entity.getId() == list.getId()) {
                renamed = entity;
            }
        }
        assertEquals("Wanted", renamed.getListName());
        // Renaming keeps the list's table name.
        assertEquals(list.getListTableName(), renamed.getListTableName());

        db.getListDao().delete(renamed);
        assertFalse(db.getListDao().getAll().contains(renamed));
        final SQLiteDatabase sqlite = db.getReadableDatabase();
        // sqlite_master lists every table, so no row with the list's table name means the delete
        // dropped the table.
        final Cursor cursor = sqlite.rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
                new String[] { renamed.getListTableName() });
        assertEquals(0, cursor.getCount());
        cursor.close();
        sqlite.close();
    }

    @Test
    public void savePastTheFreeLimitIsRefused() throws Exception {
        final ListEntity films = newList("Films", ListType.MOVIES);
        final List<Movie> movies = new ArrayList<Movie>();
        // 40 titles fill the limit exactly.
        for (int i = 0; i < 40; i++) {
            movies.add(movie("Movie " + i, null, null));
        }
        // All 40 are stored in one call; the single save that follows would be the 41st and must
        // throw, leaving the count at 40.
        db.getMovieDao().saveMovies(movies, films);
        try {
            db.getMovieDao().saveMovie(movie("One too many", null, null), films);
            fail("the 41st movie was saved");
        } catch (final MovieStoreException expected) {
            assertEquals(40, db.getMovieDao().getMovies(films).size());
        }
        // a move at the limit keeps the entry; deletes, also of a whole list, free their places
        final ListEntity wish = newList("Wish", ListType.MOVIES);
        // At the limit a move still succeeds and keeps the entry: films drops to 39 and wish holds
        // 1, both checked in one string.
        db.getMovieDao().moveMovie(movies.get(0), films.getListTableName(), wish);
        assertEquals("39 1", db.getMovieDao().getMovies(films).size() + " " + db.getMovieDao().getMovies(wish).size());
        // Worked count: after the move films has 39; deleting the wish list frees its one place,
        // so Back 1 makes 40; deleting movies.get(1) makes 39 and Back 2 makes 40 again, so the
        // next single save is refused.
        db.getListDao().delete(wish);
        db.getMovieDao().saveMovie(movie("Back 1", null, null), films);
        db.getMovieDao().deleteMovie(movies.get(1).getId(), films.getListTableName());
        db.getMovieDao().saveMovies(Arrays.asList(movie("Back 2", null, null)), films);
        try {
            db.getMovieDao().saveMovie(movie("One too many", null, null), films);
            fail("the 41st movie was saved");
        } catch (final MovieStoreException expected) {
            assertEquals(40, db.getMovieDao().getMovies(films).size());
        }
        // With 40 movies stored, a series in a new series list is refused too, and it keeps the
        // unsaved id of -1.
        final Series series = new Series(-1);
        series.setTitle("Show");
        try {
            db.getSeriesDao().saveSeries(series, newList("Shows", ListType.SERIES));
            fail("a series past the limit was saved");
        } catch (final MovieStoreException expected) {
            assertEquals(-1, series.getId());
        }
    }

    @Test
    public void storedEntriesAreSortedAndFiltered() throws Exception {
        final ListEntity films = newList("Films", ListType.MOVIES);
        final long tagId = db.getTagDao().save(new Tag(-1, "Boxed"));
        final Movie tagged = movie("Charlie", "Comedy", 6.0);
        tagged.setTags(TagSetConverter.toIdString(Collections.singleton(new Tag((int) tagId, "Boxed"))));
        final Movie seen = movie("Bravo", "Drama", 9.0);
        seen.setLastSeen(new Date());
        // Alpha's genre is "Crime, Drama", so the Drama filter below matches it as well as Bravo.
        db.getMovieDao().saveMovies(Arrays.asList(tagged, seen, movie("Alpha", "Crime, Drama", 7.0)), films);

        final CurrentMediumList current = CurrentMediumList.getInstance();
        current.setCurrentList(films);
        current.setSorter(ComparatorRegistry.getComparator(0));
        // The sorter is set before the mediums, and the filtered view comes back already in sorted
        // order.
        current.setMediums(new ArrayList<Medium>(db.getMovieDao().getMovies(films)));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(current.getFilteredMediums()));

        current.setSorter(ComparatorRegistry.getComparator(4));
        // sortMediums is called after the sorter changes, so the view reflects the new comparator.
        current.sortMediums();
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), titles(current.getFilteredMediums()));

        // Each applyFilter replaces the previous filter instead of narrowing it: the tag filter
        // returns Charlie, a Comedy that the Drama filter had left out.
        current.applyFilter(FilterBuilder.builder().byGenre("Drama"));
        assertEquals(Arrays.asList("Bravo", "Alpha"), titles(current.getFilteredMediums()));
        current.applyFilter(FilterBuilder.builder().bySeen(true));
        assertEquals(Arrays.asList("Bravo"), titles(current.getFilteredMediums()));
        current.applyFilter(FilterBuilder.builder().byTag(new Tag((int) tagId, "Boxed")));
        assertEquals(Arrays.asList("Charlie"), titles(current.getFilteredMediums()));
    }

    private static List<String> titles(final List<Medium> mediums) {
        final List<String> titles = new ArrayList<String>();
        for (final Medium medium : mediums) {
            titles.add(medium.getTitle());
        }
        return titles;
    }

    @Test
    public void upgradeFromVersion12KeepsTheRows() throws Exception {
        final ListEntity shows = newList("Shows", ListType.SERIES);
        final Series series = new Series(-1);
        series.setTitle("Old show");
        db.getSeriesDao().saveSeries(series, shows);
        final ListEntity films = newList("Films", ListType.MOVIES);
        db.getMovieDao().saveMovie(movie("Old movie", null, null), films);

        // make it look like a version 12 database: series tables had no custom title then
        final SQLiteDatabase sqlite = db.getWritableDatabase();
        // Dropping the column and setting the version to 12 give the older schema; closing lets
        // the new helper below open the file afresh.
        sqlite.execSQL("ALTER TABLE " + shows.getListTableName() + " DROP COLUMN custom_title");
        sqlite.setVersion(12);
        sqlite.close();

        // A second helper on the same file runs the upgrade when it first opens the database,
        // which happens here inside getSeries.
        final MovieCollectionOpenHelper upgraded = new MovieCollectionOpenHelper(
                RuntimeEnvironment.getApplication(), false);
        final Series read = upgraded.getSeriesDao().getSeries(series.getId(), shows);
        assertEquals("Old show", read.getTitle());
        // The column the upgrade adds back reads null for rows that already existed.
        assertNull(read.getCustomTitle());
        assertEquals("Old movie", upgraded.getMovieDao().getMovies(films).get(0).getTitle());
        assertEquals(13, upgraded.getReadableDatabase().getVersion());
    }
}
