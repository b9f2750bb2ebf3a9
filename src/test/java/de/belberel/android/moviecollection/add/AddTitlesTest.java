/*
 * Runs the add flow under Robolectric against a local HTTP server that StandIns starts once for
 * the class. Before each test, a movie list and a series list are saved and read back, and the
 * movie list is made current through the CurrentMediumList singleton. Tests that need a series
 * list switch to it themselves. Searches call the task's lookup directly on the test thread, and
 * their results open FoundEntitiesListActivity through the "found_medium" extra. Work that a tap
 * starts in the background is awaited with waitFor, which polls a condition while idling the main
 * looper, and stored rows are checked through MCContext's DAOs.
 */
package de.belberel.android.moviecollection.add;

import de.belberel.android.moviecollection.util.BuyAppDialogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.activities.EditMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.FoundEntitiesListActivity;
import de.belberel.android.moviecollection.activities.ShowPublicMovieDetailsActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.ImportCounter;
import de.belberel.android.moviecollection.app.ListCategory;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.net.tmdb.model.MovieResultList;
import de.belberel.android.moviecollection.tasks.LoadPublicListTask;
import de.belberel.android.moviecollection.tasks.SearchEntityByImdbIdTask;
import de.belberel.android.moviecollection.tasks.SearchEntityByTitleTask;
import de.belberel.android.moviecollection.ui.dialogs.AddMediumDialog;
import de.belberel.android.moviecollection.util.MovieListActions;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Adding titles against the TMDB stand-in: the add dialog, the search and import tasks, the result
 * screen as the main screen starts it, and the public-list task.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTitlesTest {

    /**
     * Created anew before each test. films is current by default, and shows is for the tests that
     * switch to a series list.
     */
    private ListEntity films;
    private ListEntity shows;

    @BeforeClass
    public static void standIn() throws Exception {
        // Points every service address property at the local server before the first test of the
        // class, so clients built later in this sandbox reach it.
        StandIns.start();
    }

    @Before
    public void lists() {
        ImportCounter.deactivate();
        films = newList("Films", ListType.MOVIES);
        shows = newList("Shows", ListType.SERIES);
        // Tests that do not call setCurrentList themselves search from and add to this movie list.
        CurrentMediumList.getInstance().setCurrentList(films);
    }

    private static ListEntity newList(final String name, final ListType type) {
        final ListEntity list = new ListEntity(-1, null, name, 9, 0, type.getId());
        // save must leave the id it assigns on this object, because the read-back below filters on
        // list.getId(). With no match, get() throws NoSuchElementException and setup fails.
        MCContext.getDatabase().getListDao().save(list, true);
        // read back as the app does after a change, now with its table name
        return MCContext.loadListEntities().stream().filter(saved -> saved.getId() == list.getId()).findFirst().get();
    }

    /**
     * Calls the task's lookup on the test thread instead of running the task. run() is a new
     * method of the anonymous class and is reachable because the expression has the anonymous
     * type. A year of -1 searches without a year, and the result is null when nothing is found.
     */
    private static SearchEntityByTitleTask.SearchResult search(final String title, final int year) {
        return new SearchEntityByTitleTask(null) {
            SearchResult run() {
                return lookup(new SearchParams(title, year, null, 1));
            }
        }.run();
    }

    /**
     * Same pattern for the IMDb search. lookup returns null for input it finds nothing for, such
     * as a link path in place of a bare id.
     */
    private static MovieResultList imdb(final String id) {
        return new SearchEntityByImdbIdTask(null) {
            MovieResultList run() {
                return lookup(id);
            }
        }.run();
    }

    /** FoundEntitiesListActivity as MediumListActivity.showSearchResult / showMovieResults start it. */
    private static FoundEntitiesListActivity results(final Serializable found) {
        // The results travel as the Serializable "found_medium" extra. setup() takes the activity
        // through create, start and resume, so its list is filled before the test reads it.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoundEntitiesListActivity.class);
        return Robolectric.buildActivity(FoundEntitiesListActivity.class, intent.putExtra("found_medium", found)).setup().get();
    }

    private static ListView list(final Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** The row shown for a title; its position is kept as its tag. */
    private static View row(final Activity activity, final String title) {
        // The adapter builds each row anew with no view to reuse, so the row is not a child of the
        // ListView, and the tests tap its icons directly. Titles match by prefix and the first
        // match wins. The position is kept under the tag key R.id.listView for click and for
        // position checks, such as the series at 0.
        for (int i = 0; i < list(activity).getCount(); i++) {
            final View row = list(activity).getAdapter().getView(i, null, list(activity));
            if (((TextView) row.findViewById(R.id.txtMovieListRowTitle)).getText().toString().startsWith(title)) {
                row.setTag(R.id.listView, i);
                return row;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private static void click(final Activity activity, final String title) {
        final View row = row(activity, title);
        // Goes through the list's item-click listener with the row's position. The id passed is 0.
        list(activity).performItemClick(row, (Integer) row.getTag(R.id.listView), 0);
    }

    private static View addIcon(final Activity activity, final String title) {
        return row(activity, title).findViewById(R.id.imgAddIcon);
    }

    private static void waitFor(final Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of a 10 ms sleep followed by a main-looper idle, about five seconds in
        // all, so a background task can finish and the work it posts to the main thread runs. The
        // last check fails with "timed out" if the condition still does not hold.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.call());
    }

    private static AlertDialog latestDialog() {
        // Null until a dialog has been shown, which is why the waits check for null first.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static long stored(final ListEntity list, final int tmdbId) {
        // Counts copies by TMDB id. Calling equals on the boxed tmdbId keeps a movie whose TMDB id
        // is null out of the count instead of throwing.
        return MCContext.getDatabase().getMovieDao().getMovies(list).stream().filter(m -> Integer.valueOf(tmdbId).equals(m.getTmdbId())).count();
    }

    @Test
    public void searchByTitleFromTheAddDialogListsMoviesAndSeries() {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // An array, because the anonymous dialog can only capture effectively final locals. It
        // records what onSearch receives.
        final String[] typed = new String[2];
        new AddMediumDialog(host) {
            public void onSearch(final String title, final String year) {
                typed[0] = title;
                typed[1] = year;
            }

            public void onScan() {
            }
        }.show();
        ((EditText) latestDialog().findViewById(R.id.editTxtMovieSearchTitle)).setText(" Harbor ");
        ((EditText) latestDialog().findViewById(R.id.edittextMovieSearchYear)).setText("2019");
        // Idling lets whatever the click posted run before the typed values are checked. The title
        // is expected to arrive trimmed of its spaces.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Harbor", typed[0]);
        assertEquals("2019", typed[1]);

        // six movies on two stand-in pages, and the series, which is searched without the year
        final SearchEntityByTitleTask.SearchResult all = search("Harbor", -1);
        assertEquals(6, all.getMovies().getResultCount());
        assertEquals("Harbor Watch", all.getSeries().getResults().get(0).getTitle());
        final FoundEntitiesListActivity activity = results(all);
        // Seven rows: the six movies plus the one series.
        assertEquals(7, list(activity).getCount());
        row(activity, "Harbor Watch");

        assertEquals(1, search("Harbor", 2019).getMovies().getResultCount());
        // the whole title finds nothing, then each part between dashes is tried
        assertEquals("Copper Sky Rising", search("Nothing Here - Copper Sky Rising", -1).getMovies().getResults().get(0).getTitle());
        // No part of the title matches, so the result is null rather than an empty list, and an
        // empty title gives null too.
        assertNull(search("Nothing Here", -1));
        assertNull(search("", -1));
    }

    @Test
    public void searchBarQueryOnASeriesListShowsSeriesFirst() {
        // the search bar's submit searches as startSearch(query, null, 1) does: no year
        CurrentMediumList.getInstance().setCurrentList(shows);
        final FoundEntitiesListActivity activity = results(search("orchard", -1));
        final View series = row(activity, "The Orchard Keepers");
        // On a series list the series row comes first, at position 0, and its add icon is hidden
        // while a movie's add icon stays visible.
        assertEquals(0, series.getTag(R.id.listView));
        assertEquals(View.GONE, series.findViewById(R.id.imgAddIcon).getVisibility());
        assertEquals(View.VISIBLE, addIcon(activity, "The Quiet Orchard").getVisibility());
    }

    @Test
    public void aResultOpensItsDetailsOrIsEditedBeforeAdding() throws Exception {
        final FoundEntitiesListActivity activity = results(search("Harbor", -1));
        click(activity, "Paper Harbor");
        // getNextStartedActivity consumes the intent, so the later check only sees what the edit
        // icon starts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowPublicMovieDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Paper Harbor", ((Movie) started.getSerializableExtra("show_movie")).getTitle());

        row(activity, "The Harbor Keeper").findViewById(R.id.imgEditIcon).performClick();
        // The edit icon starts its screen only after background work, so the test polls with peek,
        // which leaves the intent in place for the getNext call that follows.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditMovieDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Integer.valueOf(5009), ((Movie) started.getSerializableExtra("movie_details")).getTmdbId());
    }

    @Test
    public void plusIconAddsToTheCurrentOrAChosenListAndAsksBeforeADuplicate() throws Exception {
        final FoundEntitiesListActivity activity = results(search("Harbor", -1));
        addIcon(activity, "Lantern Harbor: Low Tide").performClick();
        // The add runs off the main thread, so the count is polled. The first tap on a movie not
        // yet in the list stores it without asking.
        waitFor(() -> stored(films, 5002) == 1L);

        final FoundEntitiesListActivity again = results(search("Harbor", -1));
        // A fresh result screen for the same title. The movie is now in the list, so the tap asks
        // first instead of adding.
        addIcon(again, "Lantern Harbor: Low Tide").performClick();
        assertEquals(again.getString(R.string.movie_already_exists_question),
                shadowOf(latestDialog()).getMessage().toString());
        // Confirming stores a second copy rather than replacing the first, so the count becomes 2.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored(films, 5002) == 2L);

        // from a series list the user picks a movie list first
        CurrentMediumList.getInstance().setCurrentList(shows);
        // The current list holds series, so the tap opens a dialog for picking movie lists instead
        // of adding.
        addIcon(results(search("Copper Sky", -1)), "Copper Sky: Embers").performClick();
        final ListView lists = (ListView) latestDialog().findViewById(R.id.movieListListView);
        for (int i = 0; i < lists.getAdapter().getCount(); i++) {
            // only movie lists are offered
            assertFalse("Shows".equals(lists.getAdapter().getItem(i)));
            // Adapter items are list names. Only Films is checked and every other entry is
            // unchecked.
            lists.setItemChecked(i, "Films".equals(lists.getAdapter().getItem(i)));
        }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The movie lands in Films even though Shows is current.
        waitFor(() -> stored(films, 5006) == 1L);
    }

    @Test
    public void menuAddAndAddAndScanReturnToTheMainScreen() {
        FoundEntitiesListActivity activity = results(search("Harbor", -1));
        // Both menu items end the result screen with RESULT_OK, but only Add marks the result with
        // the "show_add_popup" extra.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("show_add_popup"));

        activity = results(search("Harbor", -1));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_and_scan));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("show_add_popup"));
    }

    @Test
    public void seriesIsAddedWithTheChosenSeasonsAndTheirEpisodes() throws Exception {
        CurrentMediumList.getInstance().setCurrentList(shows);
        final FoundEntitiesListActivity activity = results(search("Harbor Watch", -1));
        // Tapping a series on a series list leads to a season dialog only after loading, hence the
        // wait for its seasons list view.
        click(activity, "Harbor Watch");
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.seasonsListView) != null);
        final ListView seasons = (ListView) latestDialog().findViewById(R.id.seasonsListView);
        assertEquals(2, seasons.getAdapter().getCount());
        // Position 1 holds season 2. Only checked seasons are stored, so the database should hold
        // that one season with its two episodes.
        seasons.setItemChecked(1, true);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes once the save is done, which marks when the database can be read.
        waitFor(activity::isFinishing);

        final List<Series> stored = MCContext.getDatabase().getSeriesDao().getAllSeries(shows);
        assertEquals(1, stored.size());
        // Seasons are loaded by series id and list id, and episodes by season id.
        final List<Season> loaded = MCContext.getDatabase().getSeasonDao().loadSeasons(stored.get(0).getId(), shows.getId());
        assertEquals(1, loaded.size());
        assertEquals(2, loaded.get(0).getSeasonNumber());
        assertEquals(2, MCContext.getDatabase().getEpisodeDao().loadEpisodes(loaded.get(0).getId()).size());
    }

    /** What MediumListActivity.loadMoreMediums runs for an open public list, once per scroll to the end. */
    static class PublicPageLoader extends LoadPublicListTask {
        /**
         * The loader has no screen: null goes to the constructor and showList does nothing, so
         * only loadList's effect on CurrentMediumList is observed.
         */
        PublicPageLoader(final int listId) {
            super(null, listId);
        }

        @Override
        public void showList(final boolean pagesEnd) {
        }

        boolean next() {
            return loadList();
        }
    }

    @Test
    public void publicListLoadsTheNextPageOnEachScroll() {
        final ListCategory popular = ListCategory.POPULAR;
        // as MediumListActivity.openCategory sets it
        CurrentMediumList.getInstance().setCurrentList(new ListEntity(popular.getCode(), "", "Popular", 1, 0, ListType.PUBLIC.getId()));
        // The loader gets the category code, the same number used above as the current list's id.
        final PublicPageLoader loader = new PublicPageLoader(popular.getCode());
        // These are running totals after each scroll. Pages of 5, 5 and 2 give 5, 10 and 12, and
        // the fourth call adds nothing and is the only one that returns true.
        final int[] sizes = {5, 10, 12, 12};
        for (int scroll = 0; scroll < sizes.length; scroll++) {
            assertEquals(scroll == 3, loader.next());
            assertEquals(sizes[scroll], CurrentMediumList.getInstance().getMediums().size());
        }
        // Three pages were fetched, so the cache reports page 3 for the category.
        assertEquals(3, CacheManager.getPublicPage(popular).getPage());
        assertEquals("Lantern Harbor", CurrentMediumList.getInstance().getMediums().get(0).getTitle());
    }

    @Test
    public void sharedImdbLinkFindsItsMovie() {
        // MediumListActivity.handleSendIntent passes the id it takes from the link; nothing else goes out
        assertNull(imdb("title/tt9100010/"));
        // A bare tt id is what the lookup accepts, while the path form above returned null.
        final MovieResultList found = imdb("tt9100010");
        assertEquals("Paper Harbor", found.getMovies().get(0).getTitle());
        // several hits are listed on the result screen, which reads the same extra key
        final FoundEntitiesListActivity activity = results(found);
        // One hit gives one row. The screen reads its results from the same extra whether they
        // come from a title search or an IMDb search.
        assertEquals(1, list(activity).getCount());
        row(activity, "Paper Harbor");
    }

    @Test
    public void pastTheFreeLimitAnAddIsRefusedAndTheBuyDialogShows() throws Exception {
        BuyAppDialogs.forget();
        // Forty movies saved straight through the DAO bring the movie list to the point where a
        // further add is refused.
        for (int i = 0; i < 40; i++) {
            MCContext.getDatabase().getMovieDao().saveMovie(Movie.Builder.getInstance().withTitle("Stored " + i).create(), films);
        }
        final FoundEntitiesListActivity activity = results(search("Mile Marker", -1));
        addIcon(activity, "Mile Marker Ten").performClick();
        // The refusal comes back from background work, so the test waits for the dialog that holds
        // the buy text.
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.txtBuyApp) != null);
        assertEquals(activity.getString(R.string.please_upgrade), shadowOf(latestDialog()).getTitle().toString());
        assertEquals(0L, stored(films, 5008));
        // Dismissed so that isShowing below can only hold for a dialog that the second add opens.
        latestDialog().dismiss();

        // the public details screen's add item (MovieListActions) is refused the same way, with no "added" notice
        MovieListActions.addMovieToChosenList(activity, CacheManager.getMovie(5008), false);
        ShadowLooper.idleMainLooper();
        assertTrue(latestDialog().isShowing());
        // Looks for the "added" text anywhere in the activity's view tree.
        assertFalse(shows(activity.getWindow().getDecorView(), activity.getString(R.string.toast_movie_added)));
        assertEquals(0L, stored(films, 5008));
    }

    private static boolean shows(final View view, final String text) {
        // Checks this view, then ORs in every child's result, so the whole tree is walked even
        // after a match. A view that is not a ViewGroup ends the loop at once.
        boolean found = view instanceof TextView && text.equals(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }
}
