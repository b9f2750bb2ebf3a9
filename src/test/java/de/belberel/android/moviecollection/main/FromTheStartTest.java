/*
 * Follows one entry path of the launcher activity per test, under Robolectric, to the activity it
 * starts, then reads that Intent's extras or the screen's views. The services start once for the
 * class. Before each test the CurrentMediumList singleton is cleared and the settings are reloaded
 * with a fixed ANDROID_ID and storage permission granted. start builds the screen into main, which
 * every helper reads, so it must run first. Waits alternate draining the main looper with real
 * sleeps, and started polls until the screen has launched something.
 */
package de.belberel.android.moviecollection.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.activities.BackupActivity;
import de.belberel.android.moviecollection.activities.ContactDeveloperActivity;
import de.belberel.android.moviecollection.activities.FoundEntitiesListActivity;
import de.belberel.android.moviecollection.activities.ListManagementActivity;
import de.belberel.android.moviecollection.activities.ShowMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.ShowPublicMovieDetailsActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.preferences.MainPreferenceActivity;
import de.belberel.android.moviecollection.tasks.SearchEntityByTitleTask;
import de.belberel.android.moviecollection.util.AppSettings;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each job's entry path from the launcher as a returning user taps it, up to the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class FromTheStartTest {

    /**
     * Set by start and read by every helper; null until start runs.
     */
    private MediumListActivity main;

    @BeforeClass
    public static void services() throws Exception {
        // Started once before any test of the class runs.
        StandIns.start();
    }

    @Before
    public void returningUser() {
        // croutons another test's screen queued would hold up this screen's message
        Crouton.cancelAllCroutons();
        // The singleton's list, sorter, mediums and filter outlive one activity, so they are
        // cleared to keep one test's state out of the next.
        CurrentMediumList.getInstance().setCurrentList(null);
        CurrentMediumList.getInstance().setSorter(null);
        CurrentMediumList.clearMediums();
        CurrentMediumList.getInstance().resetFilter();
        // Written before loadSettings so the settings it loads see a device the app has run on;
        // MainScreenTest's first start skips this and gets the intro instead.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e");
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        // granted on an earlier start; otherwise each start asks for it first
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void start(Intent intent) throws Exception {
        // A null intent leaves Robolectric to build a plain one as the launcher would; setup takes
        // the activity through create, start and resume.
        main = Robolectric.buildActivity(MediumListActivity.class, intent).setup().get();
        // At least 400 ms: 20 rounds, each a drain and a 20 ms sleep.
        idle(20);
    }

    private static void idle(int times) throws InterruptedException {
        // Each round drains the main looper, then sleeps so work off the main thread can post its
        // result before the next drain.
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** What the screen starts, once its background task has run. */
    private Intent started(Class<? extends Activity> screen) throws Exception {
        // Polls up to 250 rounds, about 5 s of sleeps, while peek reports nothing; peek leaves the
        // intent queued.
        for (int i = 0; i < 250 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            idle(1);
        }
        // Takes the intent off the queue, so a later check in the same test sees only newer
        // starts.
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private AbsListView page() {
        // The pager's child at index 0 is the list page shown first; its listView is what the
        // tests read and click.
        return (AbsListView) ((ViewPager) main.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.listView);
    }

    private void search(String title) throws Exception {
        // The floating action button opens the title search dialog; its positive button runs the
        // search, and the caller waits for the outcome.
        main.findViewById(R.id.fab).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTxtMovieSearchTitle)).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean shows(View view, String text) {
        // True if this view is a TextView showing exactly the text; OR-ing over the children makes
        // the walk cover every descendant. For a layout holding a TextView with "Hi",
        // shows(layout, "Hi") is true but shows(layout, "Hi ") is false.
        boolean found = view instanceof TextView && text.equals(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void addByTitleListsTheMoviesAndSeriesFound() throws Exception {
        start(null);
        search("harbor");
        final SearchEntityByTitleTask.SearchResult found = (SearchEntityByTitleTask.SearchResult)
                started(FoundEntitiesListActivity.class).getSerializableExtra("found_medium");
        // These counts and titles are what the services started in services() answer for the
        // query.
        assertEquals(6, found.getMovies().getResultCount());
        assertEquals("Harbor Watch", found.getSeries().getResults().get(0).getTitle());

        search("Nothing Here");
        // A title with no hits starts no screen, so there is nothing to poll for; 60 rounds give
        // the message time to show.
        idle(60);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Looks through the whole window's view tree for the message text rather than in one known
        // view.
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.toast_no_movies_found)));
    }

    @Test
    public void sharedImdbLinkOpensItsMovie() throws Exception {
        final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look: https://www.imdb.com/title/tt9100010/");
        // Resolving through the package manager checks that the manifest routes a plain-text share
        // to the launcher activity.
        final ResolveInfo route = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(MediumListActivity.class.getName(), route.activityInfo.name);
        // Making the intent explicit for the resolved component keeps its action, type and text as
        // a share delivers them.
        start(share.setClassName(route.activityInfo.packageName, route.activityInfo.name));
        assertEquals("Paper Harbor", ((Movie) started(ShowPublicMovieDetailsActivity.class)
                .getSerializableExtra("show_movie")).getTitle());
    }

    @Test
    public void drawersPublicListShowsItsFirstPage() throws Exception {
        start(null);
        ((ViewGroup) main.findViewById(R.id.drawerPublicList)).getChildAt(0).performClick();
        // Rows arrive after the page is loaded, so this waits up to 250 rounds for the adapter to
        // fill.
        for (int i = 0; i < 250 && page().getAdapter().getCount() == 0; i++) {
            idle(1);
        }
        // the first page, and the next ones as the list reaches its end
        assertTrue(page().getAdapter().getCount() >= 5);
        assertEquals("Lantern Harbor", ((MovieData) page().getAdapter().getItem(0)).title);
    }

    @Test
    public void tapOnAStoredMovieOpensItsDetails() throws Exception {
        // Stored in the first list before start, so that list opens with Alpha as row 0.
        MCContext.getDatabase().getMovieDao().saveMovie(Movie.Builder.getInstance().withTitle("Alpha").create(),
                MCContext.getListEntities().get(0));
        start(null);
        // A null view and id 0 are enough for the item-click handler to open row 0.
        page().performItemClick(null, 0, 0);
        assertEquals("Alpha", ((Movie) started(ShowMovieDetailsActivity.class).getSerializableExtra("show_movie")).getTitle());
    }

    @Test
    public void drawerOptionsOpenTheirScreens() throws Exception {
        start(null);
        // Parallel arrays: tapping rows[i] must start screens[i].
        final int[] rows = { R.id.txtListSettings, R.id.txtBackupAndRestore, R.id.txtAppSettings, R.id.txtContactDeveloper };
        final Class<?>[] screens = { ListManagementActivity.class, BackupActivity.class, MainPreferenceActivity.class,
                ContactDeveloperActivity.class };
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes each start off the queue, so every round sees only the
            // start that its own tap caused.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
