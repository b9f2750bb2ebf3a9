/*
 * Runs the series details, season details and edit activities on a new series list, using data
 * that the media repository fetches from a local server StandIns.start() launches once.
 * openSeriesList saves the list, reloads it and makes it the current list with an empty medium
 * list. storeHarborWatch writes a series and the chosen seasons through the DAOs the way adding
 * from a search does. Tests then start activities with the intents the app's own clicks build,
 * drive menus, dialogs and views, and read the results back from the database. Background tasks
 * are waited for with await, which polls while draining the main looper.
 */
package de.belberel.android.moviecollection.series;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.activities.*;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.ImportCounter;
import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.*;
import de.belberel.android.moviecollection.util.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The series screens as the app starts them, on a series list, against the TMDB stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreensTest {

    private MovieCollectionOpenHelper db;
    /**
     * The list as loadListEntities returns it after saving, so it carries the stored id; it stays
     * null if no stored list matched.
     */
    private ListEntity shows;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Before
    public void openSeriesList() {
        ImportCounter.deactivate();
        db = MCContext.getDatabase();
        // Id -1 marks the list as unsaved; the later id comparison shows that save gives this same
        // object its stored id.
        final ListEntity list = new ListEntity(-1, null, "Shows", 9, 0, ListType.SERIES.getId());
        db.getListDao().save(list, true);
        for (final ListEntity saved : MCContext.loadListEntities()) {
            if (saved.getId() == list.getId()) {
                shows = saved;
            }
        }
        CurrentMediumList.getInstance().setCurrentList(shows);
        // A new empty, modifiable list so that storeHarborWatch can add the stored series to it,
        // as the list screen would hold it.
        CurrentMediumList.getInstance().setMediums(new ArrayList<Medium>());
    }

    /** Stores the series with the given seasons as adding it from a TMDB search does; the list reads it back. */
    private Series storeHarborWatch(final int... seasonNumbers) throws Exception {
        final Series series = MCContext.getMediaRepository().fetchSeries(7001, AppSettings.locale);
        // The fetched seasons are replaced by an empty list before the first save, so only the
        // series row is written; the requested seasons are then fetched one at a time, with their
        // episodes, and saved through the season DAO.
        series.setSeasons(new ArrayList<Season>());
        db.getSeriesDao().saveSeries(series, shows);
        for (final int number : seasonNumbers) {
            series.getSeasons().add(MCContext.getMediaRepository().fetchSeason(7001, number, AppSettings.locale));
        }
        db.getSeasonDao().saveSeasons(series.getId(), shows.getId(), series.getSeasons(), false);
        // get(0) relies on this series being the only one in the list that this test created.
        final Series stored = db.getSeriesDao().getAllSeries(shows).get(0);
        CurrentMediumList.getInstance().getMediums().add(stored);
        return stored;
    }

    private Season season(final Series series) {
        // get(0) is the first stored season; the tests call this only after storing season 1.
        return db.getSeasonDao().loadSeasons(series.getId(), shows.getId()).get(0);
    }

    private static <T extends Activity> T start(final Class<T> type, final Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** With the extras the list's item click builds for a stored series. */
    private static ActivityController<ShowSeriesDetailsActivity> details(final Series series) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowSeriesDetailsActivity.class);
        // The Series travels under the "show_series_details" extra; the controller is returned so
        // that tests can pause, stop, restart and resume the screen later.
        return Robolectric.buildActivity(ShowSeriesDetailsActivity.class, intent.putExtra("show_series_details", series)).setup();
    }

    /** A tap on a season of the details screen. */
    private static Intent tapSeason(final ShowSeriesDetailsActivity details, final int position) {
        final ExpandableListView seasons = (ExpandableListView) details.findViewById(R.id.llSeasonsList);
        // The season group must be expanded before a child can be clicked; the group header takes
        // flat position 0, so season index 1 is clicked at position 2, with the child's adapter
        // id.
        seasons.expandGroup(0);
        seasons.performItemClick(seasons.getExpandableListAdapter().getChildView(0, position, true, null, seasons),
                1 + position, seasons.getExpandableListAdapter().getChildId(0, position));
        return shadowOf(details).getNextStartedActivity();
    }

    private ShowSeriesSeasonDetailsActivity showSeason(final Series series) {
        return start(ShowSeriesSeasonDetailsActivity.class, tapSeason(details(series).get(), 0));
    }

    private static Intent menu(final Activity activity, final int itemId) {
        // clickMenuItem runs the activity's menu handling; the returned intent is whatever that
        // item started, or null.
        shadowOf(activity).clickMenuItem(itemId);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(final int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText edit(final Activity activity, final int id) {
        return (EditText) activity.findViewById(id);
    }

    private static View root(final Object in) {
        return in instanceof Activity ? ((Activity) in).getWindow().getDecorView()
                : in instanceof AlertDialog ? ((AlertDialog) in).getWindow().getDecorView() : (View) in;
    }

    private static String shown(final Object in, final int id) {
        final TextView view = (TextView) root(in).findViewById(id);
        // A view that is not VISIBLE reads as null, so assertions on hidden fields compare with
        // null rather than with stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static View find(final View root, final String text) {
        // Depth-first; returns the first TextView, or subclass such as a CheckBox, whose whole
        // text equals the given text, or null if there is none.
        View found = root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? root : null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    /** Tasks run on a background thread and report on the main looper. */
    private static void await(final Callable<Boolean> done) throws Exception {
        // The condition is checked before each sleep; 400 rounds of 10 ms give roughly four
        // seconds, and every round drains the looper so that a finished task's result is
        // delivered.
        for (int i = 0; i < 400; i++) {
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        fail();
    }

    /** A tap on the cover offers TMDB's images; one is chosen. */
    private static void chooseCover(final Activity editor, final String path) throws Exception {
        editor.findViewById(R.id.imgDetailCover).performClick();
        // A one-element array lets the lambda store the intent it polls for.
        final Intent[] covers = new Intent[1];
        await(() -> (covers[0] = shadowOf(editor).getNextStartedActivity()) != null);
        // receiveResult hands the path to the editor under "selected_cover_path", as the cover
        // picker's answer would.
        shadowOf(editor).receiveResult(covers[0], Activity.RESULT_OK, new Intent().putExtra("selected_cover_path", path));
    }

    @Test
    public void seriesCreatedByHandIsSaved() throws Exception {
        // AddMediumDialog "New" on a series list
        final Series emptySeries = new Series(-1);
        emptySeries.setTitle("Night Ferry");
        // The empty series is passed under "series_details", the extra the editor reads.
        final EditSeriesDetailsActivity editor = start(EditSeriesDetailsActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), EditSeriesDetailsActivity.class).putExtra("series_details", emptySeries));
        edit(editor, R.id.editTextDetailNetworks).setText("Harbor TV");
        edit(editor, R.id.editTextDetailDuration).setText("42");
        menu(editor, R.id.action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        final Series saved = db.getSeriesDao().getAllSeries(shows).get(0);
        assertEquals("Night Ferry", saved.getTitle());
        assertEquals("Harbor TV", saved.getNetworks());
        // The duration text "42" is stored as the episode runtime, an Integer.
        assertEquals(Integer.valueOf(42), saved.getEpisodeRuntime());
    }

    @Test
    public void detailsShowSeasonsCreatorsNetworksCountriesAndLinks() throws Exception {
        final Series stored = storeHarborWatch(1, 2);
        // TMDB's series details carry neither link; a series can have both (e.g. from a backup)
        stored.setHomepage("http://harbor.example/");
        stored.setImdbId("tt9200001");
        db.getSeriesDao().saveSeries(stored, shows);
        final ShowSeriesDetailsActivity details = details(stored).get();

        // TMDB gives the same name twice; it is shown once
        assertEquals("Harbor Watch", shown(details, R.id.txtDetailTitle));
        assertEquals("Helena Brandt", shown(details, R.id.txtDetailCreatedBy));
        assertEquals("Coastline TV", shown(details, R.id.txtDetailNetworks));
        assertEquals("US", shown(details, R.id.txtDetailOriginCountries));
        details.findViewById(R.id.imgImdbIcon).performClick();
        // The IMDb link is built from the stored IMDb id, and the homepage link uses the stored
        // address as it is.
        assertEquals("http://www.imdb.com/title/tt9200001/", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.imgHomepageIcon).performClick();
        assertEquals("http://harbor.example/", shadowOf(details).getNextStartedActivity().getDataString());

        final Intent season = tapSeason(details, 1);
        // The intent for the second season carries that season's database id under
        // "season_id_details".
        assertEquals(stored.getSeasons().get(1).getId(), season.getIntExtra("season_id_details", -1));
    }

    @Test
    public void ratingIsStoredInTheSeriesRow() throws Exception {
        final Series stored = storeHarborWatch(1);
        details(stored).get().findViewById(R.id.layoutWrapRating).performClick();
        ((NumberPicker) dialog().findViewById(R.id.dialogNumberPicker1)).setValue(8);
        ((NumberPicker) dialog().findViewById(R.id.dialogNumberPicker2)).setValue(5);
        press(AlertDialog.BUTTON_POSITIVE);

        final List<Series> all = db.getSeriesDao().getAllSeries(shows);
        // Rating saves update the existing series row instead of adding a second one.
        assertEquals(1, all.size());
        assertEquals(8.5, all.get(0).getRating(), 0.001);
    }

    @Test
    public void editedSeriesReloadsFromTmdbKeepsNoteAndSavesTagsAndCover() throws Exception {
        final Series stored = storeHarborWatch(1);
        stored.setGenres("Krimi");
        stored.setNote("Signed box");
        // Clearing the runtime hides the duration field, so the null check below shows that the
        // screen read the edited row.
        stored.setEpisodeRuntime(null);
        db.getSeriesDao().saveSeries(stored, shows);
        final ActivityController<ShowSeriesDetailsActivity> details = details(stored);
        assertNull(shown(details.get(), R.id.txtDetailDuration));
        final EditSeriesDetailsActivity editor = start(EditSeriesDetailsActivity.class,
                menu(details.get(), R.id.action_edit_series));
        // The details screen is paused and stopped as it would be under the editor; restarting it
        // later makes it read the series again.
        details.pause().stop();

        menu(editor, R.id.action_reload_data);
        // The reload runs in the background; waiting for the genre to show "Drama" shows that the
        // TMDB data replaced the hand-set genre, while the note survives.
        await(() -> "Drama".equals(shown(editor, R.id.editTextDetailGenre)));
        assertEquals("Signed box", shown(editor, R.id.editTextDetailNote));
        editor.findViewById(R.id.editTextDetailTags).performClick();
        ((ListView) dialog().findViewById(R.id.tagsListView)).setItemChecked(0, true);
        press(AlertDialog.BUTTON_POSITIVE);
        edit(editor, R.id.editTextDetailCustomTitle).setText("Harbour Watch");
        chooseCover(editor, "/hw.png");
        menu(editor, R.id.action_save);

        final Series saved = db.getSeriesDao().getSeries(stored.getId(), shows);
        assertEquals("Drama", saved.getGenres());
        assertEquals("Signed box", saved.getNote());
        assertEquals("Harbour Watch", saved.getCustomTitle());
        assertNotNull(saved.getTags());
        assertEquals("/hw.png", saved.getPosterPath());
        // the main screen builds its rows again on its return
        assertTrue(CurrentMediumList.isMediumListEmpty());
        // back on the details screen, which reads the series again
        details.restart().resume();
        // The runtime comes from the reload, and 44 is shown as "44 min".
        assertEquals("44 min", shown(details.get(), R.id.txtDetailDuration));
    }

    @Test
    public void missingSeasonsAreAddedWithTheirEpisodes() throws Exception {
        final Series stored = storeHarborWatch(1);
        final EditSeriesDetailsActivity editor = start(EditSeriesDetailsActivity.class,
                menu(details(stored).get(), R.id.action_edit_series));
        menu(editor, R.id.action_add);
        // The season dialog appears only after a background load, so the test waits until the
        // dialog holding the seasons list exists.
        await(() -> dialog() != null && dialog().findViewById(R.id.seasonsListView) != null);
        // only season 2 is offered
        assertEquals(1, ((ListView) dialog().findViewById(R.id.seasonsListView)).getCount());
        // The neutral button is the one this test expects to store the offered season; the editor
        // then finishes.
        press(AlertDialog.BUTTON_NEUTRAL);
        await(editor::isFinishing);

        final List<Season> seasons = db.getSeriesDao().getSeries(stored.getId(), shows).getSeasons();
        assertEquals(2, seasons.size());
        // The added season brings its episodes, so the first episode of season 2 can be read at
        // once.
        assertEquals("Ice on the Pier", db.getEpisodeDao().loadEpisodes(seasons.get(1).getId()).get(0).getEpisodeName());
    }

    @Test
    public void seasonShowsEpisodesWithOverviewAndStill() throws Exception {
        final Series stored = storeHarborWatch(1, 2);
        final List<Episode> stored1 = db.getEpisodeDao().loadEpisodes(stored.getSeasons().get(0).getId());
        // Thirty copies of a 19-character sentence give 570 characters, long enough for the row to
        // cut the text with "...".
        final String longOverview = new String(new char[30]).replace("\0", "The storm goes on. ");
        stored1.get(2).setOverview(longOverview);
        db.getEpisodeDao().saveEpisodes(stored.getSeasons().get(0).getId(), stored1);
        final ShowSeriesSeasonDetailsActivity season = showSeason(stored);
        final ViewGroup episodes = (ViewGroup) season.findViewById(R.id.episodeListLayout);

        assertEquals(3, episodes.getChildCount());
        assertEquals("1. First Watch", shown(episodes.getChildAt(0), R.id.listItemEpisodeName));
        assertEquals("A flare goes up on a calm night.", shown(episodes.getChildAt(0), R.id.listItemEpisodeOverview));
        // a long overview is cut; a tap on the row shows it whole
        assertTrue(shown(episodes.getChildAt(2), R.id.listItemEpisodeOverview).endsWith("..."));
        episodes.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        // The row tap shows the whole overview in the dialog's message view.
        assertEquals(longOverview, shown(dialog(), android.R.id.message));

        episodes.getChildAt(0).findViewById(R.id.listItemEpisodeStillImage).performClick();
        final Intent still = shadowOf(season).getNextStartedActivity();
        // The still image opens a viewer with the episode's still path under "image_path".
        assertEquals("/harbor-watch-s1e1.png", still.getStringExtra("image_path"));
    }

    @Test
    public void episodeIsMarkedSeenOnTheChosenDate() throws Exception {
        final Series stored = storeHarborWatch(1);
        final ShowSeriesSeasonDetailsActivity season = showSeason(stored);
        final ViewGroup episodes = (ViewGroup) season.findViewById(R.id.episodeListLayout);
        episodes.getChildAt(1).performLongClick();
        ShadowLooper.idleMainLooper();
        // The long click brings up the mark-as-seen action, which is found by its visible text.
        find(root(season), season.getString(R.string.action_mark_as_seen)).performClick();
        ShadowLooper.idleMainLooper();
        ((DatePicker) dialog().findViewById(R.id.dialogDatePickerLastSeen)).updateDate(2016, 2, 9);
        press(AlertDialog.BUTTON_POSITIVE);

        final List<Episode> read = db.getEpisodeDao().loadEpisodes(stored.getSeasons().get(0).getId());
        assertEquals(116, read.get(1).getLastSeen().getYear());
        // DatePicker months count from zero, so the month passed to updateDate is the same index
        // that getMonth returns.
        assertEquals(2, read.get(1).getLastSeen().getMonth());
        assertNotNull(shown(episodes.getChildAt(1), R.id.listItemEpisodeLastSeen));
    }

    @Test
    public void seasonIsLentToATypedNameAndReturned() throws Exception {
        final Series stored = storeHarborWatch(1);
        final ShowSeriesSeasonDetailsActivity season = showSeason(stored);

        // no contact picked: the name is typed
        shadowOf(season).receiveResult(menu(season, R.id.action_mark_as_rent), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        ((EditText) dialog().findViewById(R.id.dialogEditText)).setText("Piet");
        press(AlertDialog.BUTTON_POSITIVE);
        // The lent-to value is a serialized MCContact, so unmarshal is needed to read the name.
        assertEquals("Piet", MCContact.unmarshal(season(stored).getLentTo()).getName());
        assertNotNull(shown(season, R.id.txtViewLentTo));

        // the same item marks it returned
        menu(season, R.id.action_mark_as_rent);
        assertNull(season(stored).getLentTo());
        assertNull(shown(season, R.id.txtViewLentTo));
    }

    @Test
    public void seasonEditReloadsFromTmdbAndSavesFormatsNoteLocationNumberAndCover() throws Exception {
        final Series stored = storeHarborWatch(1);
        stored.getSeasons().get(0).setSeasonName("Renamed");
        // The local rename is saved first so that the reload, which brings back "Season 1", can be
        // seen to replace it.
        db.getSeasonDao().saveSeasons(stored.getId(), shows.getId(), stored.getSeasons(), true);
        final EditSeriesSeasonDetailsActivity editor = start(EditSeriesSeasonDetailsActivity.class,
                menu(showSeason(stored), R.id.action_edit_season));

        menu(editor, R.id.action_reload_data);
        await(() -> "Season 1".equals(shown(editor, R.id.editTextDetailTitle)));
        // typed first: choosing formats keeps it
        edit(editor, R.id.editTextDetailNote).setText("Disc 2 scratched");
        edit(editor, R.id.editTextDetailLocation).setText("Shelf B");
        edit(editor, R.id.editTextDetailCustomId).setText("12");
        editor.findViewById(R.id.llAllFormats).performClick();
        ((CheckBox) find(root(dialog()), MediumFormat.BLU_RAY.name)).setChecked(false);
        ((CheckBox) find(root(dialog()), MediumFormat.DVD.name)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        chooseCover(editor, "/s1.png");
        menu(editor, R.id.action_save);

        // Saving finishes the editor; the season is then read back from the database, not from the
        // screen.
        assertTrue(editor.isFinishing());
        final Season saved = season(stored);
        assertEquals("Season 1", saved.getSeasonName());
        assertEquals(MediumFormat.DVD.id, saved.getFormatId());
        assertEquals("Disc 2 scratched", saved.getNote());
        assertEquals("Shelf B", saved.getLocation());
        assertEquals(Integer.valueOf(12), saved.getCustomId());
        assertEquals("/s1.png", saved.getPosterPath());
    }
}
