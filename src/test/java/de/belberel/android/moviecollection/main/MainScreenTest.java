/*
 * Runs the launcher activity under Robolectric over movies saved through the DAOs, then checks the
 * toolbar, the rows on the list page, the stored entries and the started intents. These are
 * checked after menu picks, drawer taps, selection-bar actions and dialogs; the last two tests
 * call the comparators and filters directly. Before each test, store() clears the
 * CurrentMediumList singleton and saves three movies into the first list and one into the second.
 * Each field is set so that every sort key orders the three differently. start must run before any
 * helper, since they all read the activity field, and rows() and stored() reduce a list to its
 * titles' first letters so one string states a whole order.
 */
package de.belberel.android.moviecollection.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.activities.listeners.RestoreDeletedClickListener;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.MCContact;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.filter.FilterBuilder;
import de.belberel.android.moviecollection.sorting.ComparatorRegistry;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen as the app starts it, over entries stored through the DAOs; then the sort and
 * filter rules over entries whose fields are blank, zero or equal.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The application context, used for settings, strings and the sensor service.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MediumListActivity activity;
    /**
     * The first two entries of MCContext.getListEntities(); the drawer shows them as rows 0 and 1.
     */
    private ListEntity mine;
    private ListEntity wish;

    @BeforeClass
    public static void services() throws Exception {
        // Started once before any test of the class runs.
        StandIns.start();
    }

    @Before
    public void store() throws Exception {
        // a new process: no list open yet
        CurrentMediumList.getInstance().setCurrentList(null);
        // Cleared because the singleton outlives one activity and would carry one test's sort
        // order and filter into the next.
        CurrentMediumList.getInstance().setSorter(null);
        CurrentMediumList.clearMediums();
        CurrentMediumList.getInstance().resetFilter();
        mine = MCContext.getListEntities().get(0);
        wish = MCContext.getListEntities().get(1);
        // The saved tag's id is what Bravo's tag field holds, so the Signed pick of the tag filter
        // finds Bravo.
        final long tag = MCContext.getDatabase().getTagDao().save(new Tag(-1, "Signed"));
        // ids 1, 2, 3 in this order, so that each sort order gives another sequence
        final Movie bravo = movie("Bravo", 1999, 9.0, 90, null, "2021-01-01", "Comedy, Drama", MediumFormat.BLU_RAY_3D);
        // Bravo is the only lent entry, so Lent shows B and Not lent shows AC.
        bravo.setLentTo(MCContact.marshal("0", "Pat", new Date()));
        bravo.setTags(String.valueOf(tag));
        // Saved into the first list as Bravo, Charlie, Alpha: stored(mine) reads BCA, while the
        // title order on screen is ABC.
        MCContext.getDatabase().getMovieDao().saveMovies(Arrays.asList(bravo,
                movie("Charlie", null, null, 100, 1, null, null, MediumFormat.DVD),
                movie("Alpha", 2001, 7.0, 120, 2, "2020-01-01", "Drama", MediumFormat.BLU_RAY)), mine);
        // Delta, with every optional field blank, is the only entry of the second list.
        MCContext.getDatabase().getMovieDao().saveMovie(movie("Delta", null, null, null, null, null, null,
                MediumFormat.DVD), wish);
    }

    private static Movie movie(String title, Integer year, Double rating, Integer runtime, Integer number,
            String seen, String genre, MediumFormat format) {
        // Null arguments leave a field blank; a seen date is parsed from its ISO text only when
        // one is given.
        return Movie.Builder.getInstance().withTitle(title).withYear(year).withRating(rating).withDuration(runtime)
                .withCustomId(number).withLastSeen(seen == null ? null : FormatUtil.parseIsoDate(seen))
                .withGenre(genre).withFormatId(format.id).create();
    }

    /** Starts the launcher; unless first, as on a device where the app has run before. */
    private void start(boolean first) throws Exception {
        // A first start skips the fixed ANDROID_ID and the settings load, which is what leads to
        // the intro path checked in the first-start test.
        if (!first) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e");
            AppSettings.loadSettings(app);
        }
        // No intent given, so Robolectric builds a plain launch intent; 30 idle rounds follow so
        // the lists load.
        activity = Robolectric.buildActivity(MediumListActivity.class).setup().get();
        idle(30);
    }

    private static void idle(int times) throws InterruptedException {
        // Each round drains the main looper and sleeps 20 ms, giving work off the main thread time
        // to post back.
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private AbsListView page(int index) {
        // Index 0 is the list page and index 1 the tile page; each holds a listView.
        return (AbsListView) ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(index).findViewById(R.id.listView);
    }

    /** The first letters of the titles in the list's rows. */
    private String rows() {
        String titles = "";
        for (int i = 0; i < page(0).getAdapter().getCount(); i++) {
            // One letter per row in adapter order, e.g. ABC for Alpha, Bravo, Charlie.
            titles += ((MovieData) page(0).getAdapter().getItem(i)).title.charAt(0);
        }
        return titles;
    }

    private String stored(ListEntity list) {
        // Reads what the DAO returns, unaffected by the screen's sort order and filter.
        return letters(MCContext.getDatabase().getMovieDao().getMovies(list));
    }

    private static String letters(List<? extends Medium> mediums) {
        String letters = "";
        for (Medium medium : mediums) {
            letters += medium.getTitle().charAt(0);
        }
        return letters;
    }

    private Toolbar bar() {
        return (Toolbar) activity.findViewById(R.id.app_bar);
    }

    private View drawerRow(int row) {
        // Rows of the drawer's list section: 0 for the first list, 1 for the second.
        return ((ViewGroup) activity.findViewById(R.id.drawer_list_list)).getChildAt(row);
    }

    private void tap(View view) throws Exception {
        view.performClick();
        idle(30);
    }

    private void menu(int id) throws Exception {
        // Hands the toolbar's own menu item to the activity, then idles 3 rounds.
        activity.onOptionsItemSelected(bar().getMenu().findItem(id));
        idle(3);
    }

    private static AlertDialog dialog() {
        // The latest dialog of any kind, cast; callers use it only while an AlertDialog is open.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Checks rows on the list page and taps an action of the selection bar. */
    private void select(int action, int... positions) throws Exception {
        for (int position : positions) {
            // Checking rows of a multi-choice list starts the selection action mode; at least one
            // position is needed or the mode read below is null.
            page(0).setItemChecked(position, true);
        }
        // AbsListView keeps the action mode and its callback in private fields, so they are read
        // by reflection and the callback is called as a tap on the bar's item would call it.
        final ActionMode mode = ReflectionHelpers.getField(page(0), "mChoiceActionMode");
        ReflectionHelpers.<ActionMode.Callback>getField(page(0), "mMultiChoiceModeCallback")
                .onActionItemClicked(mode, mode.getMenu().findItem(action));
        // Lets the action's work and the redraw finish before the caller reads rows.
        idle(10);
    }

    @Test
    public void opensAListFromTheDrawerWithItsEntryCount() throws Exception {
        start(false);
        // The first list opens in title order, and drawer row 1 shows the second list's single
        // entry.
        assertEquals("My movies ABC", bar().getTitle() + " " + rows());
        assertEquals("1", ((TextView) drawerRow(1).findViewById(R.id.textViewCount)).getText());
        tap(drawerRow(1));
        assertEquals("Wish list 1 entries D", bar().getTitle() + " " + bar().getSubtitle() + " " + rows());
        // The list just opened is saved as the last open one.
        assertEquals(wish.getId(), AppSettings.getLastOpenList(app));
    }

    @Test
    public void tilesShowTheSameEntriesAndKeepTheSelection() throws Exception {
        start(false);
        // Row 1 is Bravo in title order; the tile page must show the same 3 entries with the same
        // row still checked.
        page(0).setItemChecked(1, true);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("3 Bravo", page(1).getAdapter().getCount() + " " + ((MovieData) page(1).getAdapter().getItem(1)).title);
        assertEquals(1, page(1).getCheckedItemPositions().keyAt(0));
    }

    @Test
    public void sortsByEachOrderOfTheMenu() throws Exception {
        start(false);
        // ascending rating and last seen put the best and the latest first; blanks go last, but
        // descending last seen starts with the never seen
        final String orders = "ABC CBA BCA ACB BAC ABC BAC CAB BAC ABC BCA ACB CAB ACB";
        // Keys in menu order: i / 2 picks the key and i % 2 the direction. For example i = 5
        // builds action_sub_menu_sort_rating_desc and compares orders.substring(20, 23), which is
        // ABC; each group of three letters is followed by a space, hence the step of 4.
        final String[] keys = { "title", "added", "rating", "last_seen", "year", "runtime", "custom_id" };
        for (int i = 0; i < 14; i++) {
            // Looks the menu id up by name on R.id through reflection, so a missing name throws.
            // Added follows the save order, BCA up and ACB down; runtimes 90, 100 and 120 give
            // BCA; custom ids 1 and 2 give CAB, with Bravo's blank last.
            menu(R.id.class.getField("action_sub_menu_sort_" + keys[i / 2] + (i % 2 == 0 ? "_asc" : "_desc")).getInt(null));
            assertEquals(orders.substring(i * 4, i * 4 + 3), rows());
        }
        // the labels say so
        assertEquals("Highest rating first, Seen most recently first", bar().getMenu().findItem(R.id.action_sub_menu_sort_rating_asc)
                .getTitle() + ", " + bar().getMenu().findItem(R.id.action_sub_menu_sort_last_seen_asc).getTitle());
        // the choice holds for a list opened later
        tap(drawerRow(0));
        // The last pick, custom id descending, still applies after the first list is opened again.
        assertEquals("ACB", rows());
    }

    @Test
    public void filtersByEachKindAndResets() throws Exception {
        start(false);
        // an entry without genres passes every genre filter
        final int other = R.id.action_sub_menu_other_filters;
        final int[] menus = { R.id.action_sub_menu_genre_filter, R.id.action_sub_menu_media_filter,
                R.id.action_sub_menu_tag_filter, other, other, other, other, other, other };
        // Pairs of a menu title to pick and the letters expected after it. Signed gives B right
        // after DVD gave C, which shows that a pick replaces the earlier one rather than adding to
        // it. 3D keeps only Bravo, and HD keeps both Blu-ray entries.
        final String[] picks = { "Comedy", "BC", "DVD", "C", "Signed", "B", "Lent", "B", "Not lent", "AC", "Seen", "AB",
                "Not seen", "C", "3D", "B", "HD", "AB" };
        for (int i = 0; i < menus.length; i++) {
            menu(menus[i]);
            final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            for (int item = 0; item < popup.getMenu().size(); item++) {
                // Finds the popup item by its title and runs it through the menu item's invoke by
                // reflection, as a tap would; if no title matches, nothing runs.
                if (popup.getMenu().getItem(item).getTitle().equals(picks[i * 2])) {
                    ReflectionHelpers.callInstanceMethod(popup.getMenu().getItem(item), "invoke");
                }
            }
            idle(3);
            // The picked title serves as the assertion message.
            assertEquals(picks[i * 2], picks[i * 2 + 1], rows());
        }
        // The subtitle counts the shown entries and names the active filter.
        assertEquals("2 entries (HD)", bar().getSubtitle().toString());

        menu(R.id.action_sub_menu_extended_filter);
        ((CheckBox) dialog().findViewById(R.id.cbxfilterMediums)).setChecked(true);
        final ArrayList<View> boxes = new ArrayList<View>();
        // findViewsWithText matches text containing the string, and the first box found is
        // checked; the result A shows it admits Alpha's plain Blu-ray but not Bravo's 3D format.
        dialog().findViewById(R.id.mediumSelectionTable).findViewsWithText(boxes, "Blu-ray", View.FIND_VIEWS_WITH_TEXT);
        ((CheckBox) boxes.get(0)).setChecked(true);
        ((CheckBox) dialog().findViewById(R.id.cbxfilterSeen)).setChecked(true);
        // The seen condition keeps Alpha and Bravo, the two entries with a last seen date, before
        // the format narrows them.
        dialog().findViewById(R.id.radioBtnSeen).performClick();
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("A", rows());

        menu(R.id.action_sub_menu_reset_filter);
        // Resetting brings back all three entries and drops the filter name from the subtitle.
        assertEquals("3 entries ABC", bar().getSubtitle() + " " + rows());
    }

    @Test
    public void findsAsYouType() throws Exception {
        start(false);
        final SearchView search = (SearchView) bar().getMenu().findItem(R.id.action_search_popup).getActionView();
        // AR matches only Charlie, so the search ignores case and looks inside titles; false
        // leaves the query unsubmitted.
        search.setQuery("AR", false);
        idle(10);
        assertEquals("C", rows());
        // An empty query shows every entry again.
        search.setQuery("", false);
        idle(10);
        assertEquals("ABC", rows());
    }

    @Test
    public void deletesMarksCopiesMovesAndEditsSelectedEntries() throws Exception {
        start(false);
        // Rows 0 and 2 in title order are Alpha and Charlie.
        select(R.id.action_delete_movie, 0, 2);
        assertEquals("B B", rows() + " " + stored(mine));
        assertEquals("1", ((TextView) drawerRow(0).findViewById(R.id.textViewCount)).getText());
        // The snackbar's undo brings both back; they are stored again after Bravo, giving BCA.
        tap(activity.findViewById(android.support.design.R.id.snackbar_action));
        assertEquals("ABC BCA", rows() + " " + stored(mine));
        assertEquals("3", ((TextView) drawerRow(0).findViewById(R.id.textViewCount)).getText());

        // sorted by last seen, the newly seen entry moves to the top, and its row opens it
        menu(R.id.action_sub_menu_sort_last_seen_asc);
        // Charlie was never seen; marked as seen today, it becomes the most recent entry and moves
        // to row 0 of the last-seen order.
        select(R.id.action_mark_as_seen, 2);
        assertEquals("CBA", rows());
        // The DAO's order is still BCA, so index 1 is Charlie.
        assertEquals(FormatUtil.formatIsoDate(new Date()), FormatUtil.formatIsoDate(
                MCContext.getDatabase().getMovieDao().getMovies(mine).get(1).getLastSeen()));
        page(0).performItemClick(null, 0, 0);
        assertEquals("Charlie", ((Movie) shadowOf(activity).getNextStartedActivity().getSerializableExtra("show_movie")).getTitle());

        // Rows 0 and 1 are Charlie and Bravo; the positive button copies them to the second list
        // and leaves this list's rows as they were.
        chooseList(AlertDialog.BUTTON_POSITIVE, 0, 1);
        assertEquals("CBA DCB", rows() + " " + stored(wish));
        // The neutral button moves Charlie: it leaves the first list, and the second list now
        // holds two Charlie entries.
        chooseList(AlertDialog.BUTTON_NEUTRAL, 0);
        assertEquals("BA BA DCBC", rows() + " " + stored(mine) + " " + stored(wish));

        select(R.id.action_edit_movie, 1);
        // Row 1 of BA is Alpha; the edit action starts a screen carrying it under movie_details.
        assertEquals("Alpha", ((Movie) shadowOf(activity).getNextStartedActivity().getSerializableExtra("movie_details")).getTitle());
    }

    private void chooseList(int button, int... positions) throws Exception {
        select(R.id.action_move_to_list, positions);
        ((ListView) dialog().findViewById(R.id.movieListListView)).setItemChecked(1, true);
        tap(dialog().getButton(button));
    }

    @Test
    public void emptiesTheListWithUndo() throws Exception {
        start(false);
        menu(R.id.action_clear_list);
        // Clearing asks first; the positive button empties both the rows and the stored list,
        // leaving the joined string a single space.
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(" ", rows() + " " + stored(mine));
        tap(activity.findViewById(android.support.design.R.id.snackbar_action));
        assertEquals("ABC BCA", rows() + " " + stored(mine));
    }

    @Test
    public void undoIsStoredWhenTheListScreenIsGoneBeforeTheTaskEnds() throws Exception {
        start(false);
        final List<Runnable> tasks = new ArrayList<Runnable>();
        // Tasks are collected instead of run, so the restore waits until it is run by hand below.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        final List<Medium> restored = new ArrayList<Medium>(MCContext.getDatabase().getMovieDao().getMovies(mine));
        // the screen was collected: its weak reference is empty when the task ends
        new RestoreDeletedClickListener(null, wish, restored).onClick(null);
        // Runs the task's work on the test thread, with no screen to update.
        tasks.get(0).run();
        assertEquals("BCA", stored(wish));
    }

    @Test
    public void shakeOpensARandomShownTitle() throws Exception {
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before start, so the accelerometer exists when the screen starts.
        shadowOf(sensors).addSensor(accelerometer);
        start(false);
        // only the one shown entry can come up
        CurrentMediumList.getInstance().applyFilter(FilterBuilder.builder().byFormat(MediumFormat.DVD.id));
        // One event sent to the registered listeners; the screen it starts must carry the only
        // shown title.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 0f, 0f, 40f }).setTimestamp(2000000000L).build());
        final Movie shown = (Movie) shadowOf(activity).getNextStartedActivity().getSerializableExtra("show_movie");
        assertEquals("Charlie", shown.getTitle());
    }

    @Test
    public void firstStartShowsNowPlayingAndTheIntro() throws Exception {
        start(true);
        // The first start opens the Now playing page, fills its rows and shows the dialog checked
        // below.
        assertEquals("Now playing", bar().getTitle());
        assertFalse(rows().isEmpty());
        assertEquals(app.getString(R.string.dialog_application_not_designed_to_watch_movies),
                shadowOf(dialog()).getMessage());
        final TextView hint = (TextView) activity.findViewById(R.id.intro_overlay_text);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The hint text at each step, joined by |: on the list page, on the tile page, back on the
        // list page, and once the drawer is open; these must read steps 1 to 4 in that order.
        String steps = hint.getText() + "|";
        pager.setCurrentItem(1);
        steps += hint.getText() + "|";
        pager.setCurrentItem(0);
        steps += hint.getText() + "|";
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(
                activity.findViewById(R.id.fragment_navigation_drawer), false);
        assertEquals(app.getString(R.string.intro_overlay_step_1) + "|" + app.getString(R.string.intro_overlay_step_2)
                + "|" + app.getString(R.string.intro_overlay_step_3) + "|" + app.getString(R.string.intro_overlay_step_4),
                steps + hint.getText());
        // Opening the first list from the drawer ends the intro and hides the hint.
        tap(drawerRow(0));
        assertEquals("My movies", bar().getTitle());
        assertFalse(hint.isShown());
    }

    private static Movie movie(int id, String title, Integer year) {
        // Each is built as a DVD with an explicit id, since the added order sorts by id.
        return Movie.Builder.getInstance().withId(id).withTitle(title).withYear(year).withFormatId(MediumFormat.DVD.id)
                .create();
    }

    private static String order(int sortKey, Movie... movies) {
        final List<Medium> list = new ArrayList<Medium>(Arrays.asList(movies));
        // Sorts a copy with the registry's comparator for the key; the keys pair up as in the
        // menu: 0 and 1 title, 2 and 3 added, 4 and 5 rating, 6 and 7 last seen, 8 and 9 year, 10
        // and 11 runtime, 12 and 13 custom id.
        Collections.sort(list, ComparatorRegistry.getComparator(sortKey));
        return letters(list);
    }

    private static String filter(FilterBuilder filter, Movie... movies) {
        final List<Medium> result = new ArrayList<Medium>();
        for (Movie movie : movies) {
            // filter adds each movie that passes to result, so the letters keep the order of the
            // arguments.
            filter.filter(movie, result);
        }
        return letters(result);
    }

    @Test
    public void equalKeysGoByTitleAndBlankOrZeroGoLastInBothOrders() {
        // Title order ignores case, so beta falls between Alpha and Gamma.
        assertEquals("AbG", order(0, movie(5, "beta", null), movie(6, "Gamma", null), movie(7, "Alpha", null)));
        final Movie a = movie(2, "A", 2001), b = movie(1, "B", 2001), c = movie(3, "C", 1990), d = movie(4, "D", null);
        // Keys 2 and 3 go by id (b 1, a 2, c 3, d 4), giving BACD up and DCAB down.
        assertEquals("BACD DCAB", order(2, d, c, a, b) + " " + order(3, b, a, c, d));
        // A and B tie, C has 0 and D nothing
        a.setRating(5.0); b.setRating(5.0); c.setRating(0.0);
        a.setDuration(90); b.setDuration(90); c.setDuration(0);
        a.setCustomId(4); b.setCustomId(4); c.setCustomId(0);
        // For rating, runtime and custom id, A and B tie and fall back to title order, while C's
        // zero and D's blank go last in both directions.
        for (int key : new int[] { 4, 5, 10, 11, 12, 13 }) {
            assertEquals("key " + key, "ABCD", order(key, d, c, b, a));
        }
        // By year, 1990 comes first going up and last going down, the 2001 tie goes by title, and
        // D without a year is last both ways.
        assertEquals("CABD ABCD", order(8, d, b, a, c) + " " + order(9, d, c, b, a));
        a.setLastSeen(FormatUtil.parseIsoDate("2020-01-01"));
        b.setLastSeen(FormatUtil.parseIsoDate("2020-01-01"));
        // Key 6 puts C, seen latest, first and D, never seen, last; key 7 starts with D, then the
        // 2020 tie by title, then C.
        c.setLastSeen(FormatUtil.parseIsoDate("2021-01-01"));
        // descending last seen starts with the never seen
        assertEquals("CABD DABC", order(6, d, b, a, c) + " " + order(7, c, b, a, d));
    }

    @Test
    public void filtersMatchFormatBitsWholeTagIdsAndGenreText() {
        final Movie dvd = movie(1, "Dvd", null), blu = movie(2, "Blu", null), none = movie(3, "None", null);
        blu.setFormatId(MediumFormat.BLU_RAY.id);
        dvd.setExtendedFormats(ExtendedFormat.RES_4K.id);
        dvd.setGenre("Docudrama");
        blu.setGenre("Comedy");
        // Tags are ids joined by |; 13 contains the digit 3 but is not the id 3.
        dvd.setTags("13|7");
        blu.setTags("3");
        // An empty lent-to value, checked in the lent filter below.
        none.setLentTo("");
        // Format ids are bits, so OR-ing DVD and Blu-ray admits both, and 0 admits neither.
        assertEquals("DB", filter(FilterBuilder.builder().byFormat(MediumFormat.DVD.id | MediumFormat.BLU_RAY.id), dvd, blu));
        assertEquals("", filter(FilterBuilder.builder().byFormat(0), dvd, blu));
        // 4K makes a DVD count as HD
        assertEquals("DB", filter(FilterBuilder.builder().byHd(), dvd, blu, none));
        // Genre matching ignores case and looks inside the text, so Docudrama matches drama; None
        // has no genre and passes, while Comedy does not.
        assertEquals("DN", filter(FilterBuilder.builder().byGenre("drama"), dvd, blu, none));
        // Only whole ids match, so Dvd's 13 does not count as 3.
        assertEquals("B", filter(FilterBuilder.builder().byTag(new Tag(3, "x")), dvd, blu, none));
        // Not lent admits all three, the empty lent-to value included.
        assertEquals("DBN", filter(FilterBuilder.builder().byLent(false), dvd, blu, none));
        // With no filters given, byAnyOf admits nothing.
        assertEquals("", filter(FilterBuilder.builder().byAnyOf(), dvd, blu, none));
    }
}
