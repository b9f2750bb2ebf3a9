package de.belberel.android.moviecollection.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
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
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.converter.TagSetConverter;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.MCContact;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The main screen as the app starts it, over entries stored through the DAOs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MediumListActivity activity;
    private ListEntity mine;
    private ListEntity wish;

    @BeforeClass
    public static void services() throws Exception {
        StandIns.start();
    }

    @Before
    public void store() throws Exception {
        // a new process: no list open yet
        CurrentMediumList.getInstance().setCurrentList(null);
        CurrentMediumList.getInstance().setSorter(null);
        CurrentMediumList.clearMediums();
        CurrentMediumList.getInstance().resetFilter();
        mine = MCContext.getListEntities().get(0);
        wish = MCContext.getListEntities().get(1);
        final int tag = (int) MCContext.getDatabase().getTagDao().save(new Tag(-1, "Signed"));
        // ids 1, 2, 3: each sort order gives another sequence; blank fields go last
        final Movie bravo = movie("Bravo", 1999, 9.0, 90, null, "2021-01-01", "Comedy, Drama", MediumFormat.BLU_RAY_3D);
        bravo.setLentTo(MCContact.marshal("0", "Pat", FormatUtil.parseIsoDate("2022-02-02")));
        bravo.setTags(TagSetConverter.toIdString(Collections.singleton(new Tag(tag, "Signed"))));
        save(mine, bravo, movie("Charlie", null, null, 100, 1, null, null, MediumFormat.DVD),
                movie("Alpha", 2001, 7.0, 120, 2, "2020-01-01", "Drama", MediumFormat.BLU_RAY));
        save(wish, movie("Delta", null, null, null, null, null, null, MediumFormat.DVD));
    }

    private static Movie movie(String title, Integer year, Double rating, Integer runtime, Integer number,
            String seen, String genre, MediumFormat format) {
        return Movie.Builder.getInstance().withTitle(title).withYear(year).withRating(rating).withDuration(runtime)
                .withCustomId(number).withLastSeen(seen == null ? null : FormatUtil.parseIsoDate(seen))
                .withGenre(genre).withFormatId(format.id).create();
    }

    private static void save(ListEntity list, Movie... movies) throws Exception {
        MCContext.getDatabase().getMovieDao().saveMovies(Arrays.asList(movies), list);
    }

    /** Starts the launcher; unless first, as on a device where the app has run before. */
    private void start(boolean first) throws Exception {
        if (!first) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e");
            AppSettings.loadSettings(app);
        }
        activity = Robolectric.buildActivity(MediumListActivity.class).setup().get();
        idle(30);
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private AbsListView page(int index) {
        return (AbsListView) ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(index).findViewById(R.id.listView);
    }

    private List<String> rows() {
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < page(0).getAdapter().getCount(); i++) {
            titles.add(((MovieData) page(0).getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.app_bar)).getMenu().findItem(id));
        idle(3);
    }

    private void popup(int id, String choice) throws Exception {
        menu(id);
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(choice)) {
                ReflectionHelpers.callInstanceMethod(popup.getMenu().getItem(i), "invoke");
            }
        }
        idle(3);
    }

    private String subtitle() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.app_bar)).getSubtitle());
    }

    /** Checks the rows on the list page and taps the action in the selection bar. */
    private void select(int action, int... positions) throws Exception {
        final ListView list = (ListView) page(0);
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        final ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        final ActionMode.Callback bar = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        bar.onActionItemClicked(mode, mode.getMenu().findItem(action));
        idle(10);
    }

    private void undo() throws Exception {
        snackbar(activity.getWindow().getDecorView()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(30);
    }

    private static View snackbar(View view) {
        View found = view.getClass().getName().endsWith("SnackbarLayout") ? view : null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = snackbar(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private List<String> stored(ListEntity list) {
        final List<String> titles = new ArrayList<String>();
        for (Movie movie : MCContext.getDatabase().getMovieDao().getMovies(list)) {
            titles.add(movie.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    private String count(int row) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.drawer_list_list)).getChildAt(row)
                .findViewById(R.id.textViewCount)).getText().toString();
    }

    @Test
    public void opensAListFromTheDrawerWithItsEntryCount() throws Exception {
        start(false);
        assertEquals("My movies", ((Toolbar) activity.findViewById(R.id.app_bar)).getTitle());
        // in the saved order, by title
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows());
        assertEquals(Arrays.asList("3", "1"), Arrays.asList(count(0), count(1)));

        ((ViewGroup) activity.findViewById(R.id.drawer_list_list)).getChildAt(1).performClick();
        idle(30);
        assertEquals("Wish list", ((Toolbar) activity.findViewById(R.id.app_bar)).getTitle());
        assertEquals("1 entries", subtitle());
        assertEquals(Arrays.asList("Delta"), rows());
        assertEquals(wish.getId(), AppSettings.getLastOpenList(app));
    }

    @Test
    public void tilesShowTheSameEntriesAndKeepTheSelection() throws Exception {
        start(false);
        page(0).setItemChecked(1, true);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle(3);
        assertEquals(3, page(1).getAdapter().getCount());
        assertEquals(rows().get(1), ((MovieData) page(1).getAdapter().getItem(1)).title);
        assertTrue(page(1).isItemChecked(1));
    }

    @Test
    public void sortsByEachOrderOfTheMenu() throws Exception {
        start(false);
        final int[] items = { R.id.action_sub_menu_sort_title_asc, R.id.action_sub_menu_sort_title_desc,
                R.id.action_sub_menu_sort_added_asc, R.id.action_sub_menu_sort_added_desc,
                R.id.action_sub_menu_sort_rating_asc, R.id.action_sub_menu_sort_rating_desc,
                R.id.action_sub_menu_sort_last_seen_asc, R.id.action_sub_menu_sort_last_seen_desc,
                R.id.action_sub_menu_sort_year_asc, R.id.action_sub_menu_sort_year_desc,
                R.id.action_sub_menu_sort_runtime_asc, R.id.action_sub_menu_sort_runtime_desc,
                R.id.action_sub_menu_sort_custom_id_asc, R.id.action_sub_menu_sort_custom_id_desc };
        // ascending rating and last seen put the best and latest first; blanks stay last
        // except for descending last seen, which starts with the never seen
        final String[] orders = { "ABC", "CBA", "BCA", "ACB", "BAC", "ABC", "BAC", "CAB", "BAC", "ABC", "BCA",
                "ACB", "CAB", "ACB" };
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            final StringBuilder order = new StringBuilder();
            for (String title : rows()) {
                order.append(title.charAt(0));
            }
            assertEquals("sort item " + i, orders[i], order.toString());
        }
        // the choice holds for a list opened later
        ((ViewGroup) activity.findViewById(R.id.drawer_list_list)).getChildAt(0).performClick();
        idle(30);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), rows());
    }

    @Test
    public void filtersByEachKindAndResets() throws Exception {
        start(false);
        // an entry without genres passes every genre filter
        popup(R.id.action_sub_menu_genre_filter, "Comedy");
        assertEquals(Arrays.asList("Bravo", "Charlie"), rows());
        popup(R.id.action_sub_menu_media_filter, "DVD");
        assertEquals(Arrays.asList("Charlie"), rows());
        assertEquals("1 entries (DVD)", subtitle());
        popup(R.id.action_sub_menu_tag_filter, "Signed");
        assertEquals(Arrays.asList("Bravo"), rows());
        final String[][] others = { { "Lent", "B" }, { "Not lent", "AC" }, { "Seen", "AB" }, { "Not seen", "C" },
                { "3D", "B" }, { "HD", "AB" } };
        for (String[] other : others) {
            popup(R.id.action_sub_menu_other_filters, other[0]);
            assertEquals(other[0], other[1].length(), rows().size());
            assertEquals(other[0], other[1].charAt(0), rows().get(0).charAt(0));
        }

        menu(R.id.action_sub_menu_extended_filter);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cbxfilterMediums)).setChecked(true);
        tick(dialog.findViewById(R.id.mediumSelectionTable), "Blu-ray");
        tick(dialog.findViewById(R.id.mediumSelectionTable), "DVD");
        ((CheckBox) dialog.findViewById(R.id.cbxfilterSeen)).setChecked(true);
        dialog.findViewById(R.id.radioBtnSeen).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3);
        assertEquals(Arrays.asList("Alpha"), rows());

        menu(R.id.action_sub_menu_reset_filter);
        assertEquals(3, rows().size());
        assertEquals("3 entries", subtitle());
    }

    private static void tick(View view, String label) {
        if (view instanceof CheckBox && ((CheckBox) view).getText().toString().equals(label)) {
            ((CheckBox) view).setChecked(true);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tick(((ViewGroup) view).getChildAt(i), label);
        }
    }

    @Test
    public void findsAsYouType() throws Exception {
        start(false);
        final MenuItem item = ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_search_popup);
        final SearchView search = (SearchView) item.getActionView();
        search.setQuery("AR", false);
        idle(10);
        assertEquals(Arrays.asList("Charlie"), rows());
        search.setQuery("", false);
        idle(10);
        assertEquals(3, rows().size());
    }

    @Test
    public void deletesSelectedEntriesWithUndo() throws Exception {
        start(false);
        select(R.id.action_delete_movie, 0, 2);
        assertEquals(Arrays.asList("Bravo"), rows());
        assertEquals(Arrays.asList("Bravo"), stored(mine));
        assertEquals("1", count(0));
        undo();
        assertEquals(3, rows().size());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), stored(mine));
        assertEquals("3", count(0));
    }

    @Test
    public void marksSelectedAsSeenAndKeepsRowsInOrder() throws Exception {
        start(false);
        menu(R.id.action_sub_menu_sort_last_seen_asc);
        select(R.id.action_mark_as_seen, 2);
        // the newly seen entry moves to the top, and its row opens it
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), rows());
        assertEquals(FormatUtil.formatDateLong(new java.util.Date()),
                FormatUtil.formatDateLong(MCContext.getDatabase().getMovieDao().getMovies(mine).get(1).getLastSeen()));
        page(0).performItemClick(null, 0, 0);
        assertEquals("Charlie", ((Movie) shadowOf(activity).getNextStartedActivity().getSerializableExtra("show_movie")).getTitle());
    }

    @Test
    public void copiesMovesAndEditsSelectedEntries() throws Exception {
        start(false);
        chooseList(DialogInterface.BUTTON_POSITIVE, 0, 1);
        assertEquals(3, rows().size());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Delta"), stored(wish));
        chooseList(DialogInterface.BUTTON_NEUTRAL, 2);
        assertEquals(Arrays.asList("Alpha", "Bravo"), rows());
        assertEquals(Arrays.asList("Alpha", "Bravo"), stored(mine));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), stored(wish));

        select(R.id.action_edit_movie, 1);
        final Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("EditMovieDetailsActivity", edit.getComponent().getShortClassName().replace(".activities.", ""));
        assertEquals("Bravo", ((Movie) edit.getSerializableExtra("movie_details")).getTitle());
    }

    private void chooseList(int button, int... positions) throws Exception {
        select(R.id.action_move_to_list, positions);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView lists = (ListView) dialog.findViewById(R.id.movieListListView);
        assertEquals("Wish list", lists.getAdapter().getItem(1));
        lists.setItemChecked(1, true);
        dialog.getButton(button).performClick();
        idle(10);
    }

    @Test
    public void emptiesTheListWithUndo() throws Exception {
        start(false);
        menu(R.id.action_clear_list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(30);
        assertEquals(0, rows().size());
        assertEquals(0, stored(mine).size());
        undo();
        assertEquals(3, rows().size());
        assertEquals(3, stored(mine).size());
    }

    @Test
    public void shakeOpensARandomShownTitle() throws Exception {
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        start(false);
        popup(R.id.action_sub_menu_media_filter, "DVD");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 0f, 0f, 40f }).setTimestamp(2000000000L).build());
        final Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("Charlie", ((Movie) details.getSerializableExtra("show_movie")).getTitle());
    }

    @Test
    public void firstStartShowsNowPlayingAndTheIntro() throws Exception {
        start(true);
        assertEquals("Now playing", ((Toolbar) activity.findViewById(R.id.app_bar)).getTitle());
        assertTrue(rows().size() > 0);
        assertEquals(app.getString(R.string.dialog_application_not_designed_to_watch_movies),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        final TextView hint = (TextView) activity.findViewById(R.id.intro_overlay_text);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(app.getString(R.string.intro_overlay_step_1), hint.getText());
        pager.setCurrentItem(1);
        idle(3);
        assertEquals(app.getString(R.string.intro_overlay_step_2), hint.getText());
        pager.setCurrentItem(0);
        idle(3);
        assertEquals(app.getString(R.string.intro_overlay_step_3), hint.getText());
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        idle(3);
        assertEquals(app.getString(R.string.intro_overlay_step_4), hint.getText());
        ((ViewGroup) activity.findViewById(R.id.drawer_list_list)).getChildAt(0).performClick();
        idle(30);
        assertEquals("My movies", ((Toolbar) activity.findViewById(R.id.app_bar)).getTitle());
        assertTrue(!hint.isShown());
    }
}
