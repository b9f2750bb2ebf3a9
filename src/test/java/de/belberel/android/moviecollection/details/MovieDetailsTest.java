/*
 * Opens the movie detail screens, and the screens they lead to, under Robolectric with native
 * graphics, then clicks through them and checks both the views and the database. Each test starts
 * from the "Films" list saved in setUp. stored saves a movie there and returns the copy that
 * CurrentMediumList holds, the way the list passes a stored movie to ShowMovieDetailsActivity;
 * found wraps the first search result for ShowPublicMovieDetailsActivity. open builds an activity
 * with the target class set on its intent, and settle pumps the main looper for half a second, or
 * until a condition holds, so background loads can land. The dialog helpers act on the latest
 * dialog shown, and started takes the next intent an activity started.
 */
package de.belberel.android.moviecollection.details;

import de.belberel.android.moviecollection.util.BuyAppDialogs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.activities.*;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.ImportCounter;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.backup.StorageDirs;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.converter.TagSetConverter;
import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.*;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.ImageLoaderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The movie details screens, started as the list does (MediumBaseFragment: the stored movie under
 * "show_movie", request 4) and as the search results do (new Movie(result)), against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieDetailsTest {

    private MovieCollectionOpenHelper db;
    /**
     * Taken as the first list MCContext loads after setUp's save.
     */
    private ListEntity films;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void setUp() {
        // ImportCounter is process-wide, so each test starts with it deactivated; only the
        // duplicate-and-limit test starts it itself.
        ImportCounter.deactivate();
        // No list is current until stored sets one.
        CurrentMediumList.getInstance().setCurrentList(null);
        db = MCContext.getDatabase();
        // StorageDirs makes its folders once per process; each test has new storage
        new File(StorageDirs.getTmpDir()).mkdirs();
        new File(StorageDirs.getCacheDir()).mkdirs();
        db.getListDao().save(new ListEntity(-1, null, "Films", 9, 0, ListType.MOVIES.getId()), true);
        films = MCContext.loadListEntities().get(0);
    }

    /** Stores the movie in the list shown, "Films", and returns the entry the list holds. */
    private Movie stored(Movie movie) throws Exception {
        db.getMovieDao().saveMovie(movie, films);
        CurrentMediumList.getInstance().setCurrentList(films);
        // The list's mediums are reloaded from the database, so the returned entry is the instance
        // the screens share through CurrentMediumList.
        CurrentMediumList.getInstance().setMediums(new ArrayList<Medium>(db.getMovieDao().getMovies(films)));
        for (Medium m : CurrentMediumList.getInstance().getMediums()) {
            // Matched by the id that saveMovie assigned to the argument.
            if (m.getId() == movie.getId()) {
                return (Movie) m;
            }
        }
        throw new AssertionError();
    }

    private static Movie found(String title) throws Exception {
        // Wraps the first search result with new Movie(result), as the search results do.
        return new Movie(MCContext.getMediaRepository().searchMovies(title, "0", AppSettings.locale, 1).getResults().get(0));
    }

    private static Movie lantern() {
        // Not yet stored: TMDB id 5001 and DVD format, and nothing else set.
        return Movie.Builder.getInstance().withTitle("Lantern Harbor").withTmdbId(5001).withFormatId(MediumFormat.DVD.id).create();
    }

    private static <A extends Activity> A open(Class<A> type, Intent intent) {
        // setClass points the intent at the screen, so intents taken from other activities can be
        // replayed; settle(null) then gives background loads 0.5 s.
        A activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        settle(null);
        return activity;
    }

    private static <A extends Activity> A open(Class<A> type, Movie movie) {
        // "show_movie" is the extra the detail screens read their movie from.
        return open(type, new Intent().putExtra("show_movie", movie));
    }

    /** Runs the main looper while background loads finish: 0.5 s, or until the condition holds (5 s at most). */
    private static void settle(Callable<Boolean> until) {
        try {
            // Without a condition the loop stops after 10 rounds of 50 ms; with one it runs until
            // the condition is true or 100 rounds, 5 s, have passed, checking it before each
            // round.
            for (int i = 0; i < 100 && (until != null ? !until.call() : i < 10); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // call may throw checked exceptions; they are rethrown unchecked so the lambdas in the
            // tests need no handling.
            throw new RuntimeException(e);
        }
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static boolean shows(View view, String text) {
        // A view counts only while it is shown and contains the text; the search goes depth-first
        // through the children and stops at the first hit.
        boolean shown = view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text);
        for (int i = 0; !shown && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return shown;
    }

    private static AlertDialog dialog() {
        // The latest dialog is cast to AlertDialog, so a test calling this expects one to be
        // showing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        // Presses the positive button, then runs what it posted to the looper.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent started(Activity a) {
        // Removes the intent from the queue, so each call returns the next one.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Movie movie(Intent intent, Class<?> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return (Movie) intent.getSerializableExtra("show_movie");
    }

    @Test
    public void storedMovieShowsItsDetailsReloadedWhenStale() throws Exception {
        // Turns on the automatic reload of details for stale entries.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("medium.automatic.details.reload", true).commit();
        // added from TMDB eleven days ago; TMDB has a plot for it by now
        Movie movie = MCContext.getMediaRepository().loadMovie(5001, AppSettings.locale);
        CacheManager.clearMovies();
        movie.setDescription(null);
        // With no description and a reload date eleven days back, the stored entry is stale, and
        // the screen is expected to reload it.
        movie.setReloadDate(System.currentTimeMillis() - 11 * DateUtils.DAY_IN_MILLIS);
        ShowMovieDetailsActivity a = open(ShowMovieDetailsActivity.class, stored(movie));
        // Waits until the trailer icon, the actor table with the cast name and the collection name
        // are all shown, that is, until the reloaded data is bound.
        settle(() -> a.findViewById(R.id.iconPlayTrailer).isShown() && shows(a.findViewById(R.id.tableActors), "Mara Ellison")
                && a.findViewById(R.id.txtCollectionName).isShown());

        assertEquals("A harbor pilot finds a lantern signal that nobody else can see.", text(a, R.id.txtDetailDescription));
        assertEquals("Lantern Harbor Collection", text(a, R.id.txtCollectionName));
        assertTrue(a.findViewById(R.id.txtCertificationView).isShown());
        // The reloaded description is also written back to the stored row.
        assertEquals(a.getMovie().getDescription(), db.getMovieDao().getMovieById(a.getMovie().getId(), films).getDescription());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void ratingsComeFromOmdbAndAreStored() throws Exception {
        ShowPublicMovieDetailsActivity a = open(ShowPublicMovieDetailsActivity.class, found("last ferry"));
        settle(() -> !text(a, R.id.txtImdbRating).isEmpty());

        assertEquals("6.1", text(a, R.id.txtImdbRating));
        assertEquals("5.2", text(a, R.id.txtTomatosRating));
        assertEquals("49%", text(a, R.id.txtMetacriticRating));
        // The fetched ratings are stored under the movie's IMDb id.
        assertEquals(6.1, db.getRatingsDao().loadRatings("tt9100003").getImdbRating(), 0.001);
        // the row of four rating icons fits a 360dp wide screen
        View last = a.findViewById(R.id.txtDetailRating);
        int[] at = new int[2];
        last.getLocationOnScreen(at);
        // The right edge of the last rating view must not pass the width of the decor view.
        assertTrue(at[0] + last.getWidth() <= a.getWindow().getDecorView().getWidth());
    }

    @Test
    public void ownRatingSeenDateLendingAndDelete() throws Exception {
        ShowMovieDetailsActivity a = open(ShowMovieDetailsActivity.class, stored(lantern()));
        int id = a.getMovie().getId();

        // The first picker gives the whole number and the second the tenth, so 7 and 4 store 7.4.
        a.findViewById(R.id.layoutWrapRating).performClick();
        ((NumberPicker) dialog().findViewById(R.id.dialogNumberPicker1)).setValue(7);
        ((NumberPicker) dialog().findViewById(R.id.dialogNumberPicker2)).setValue(4);
        confirm();
        assertEquals(7.4, db.getMovieDao().getMovieById(id, films).getRating(), 0.001);
        // both pickers at 9 give 10, which the dialog shows again unchanged
        a.findViewById(R.id.layoutWrapRating).performClick();
        ((NumberPicker) dialog().findViewById(R.id.dialogNumberPicker1)).setValue(9);
        ((NumberPicker) dialog().findViewById(R.id.dialogNumberPicker2)).setValue(9);
        confirm();
        a.findViewById(R.id.layoutWrapRating).performClick();
        confirm();
        assertEquals(10.0, db.getMovieDao().getMovieById(id, films).getRating(), 0.001);

        shadowOf(a).clickMenuItem(R.id.action_mark_as_seen);
        ((DatePicker) dialog().findViewById(R.id.dialogDatePickerLastSeen)).updateDate(2020, 2, 5);
        confirm();
        // Date.getYear counts from 1900, so 2020 reads as 120.
        assertEquals(120, db.getMovieDao().getMovieById(id, films).getLastSeen().getYear());

        // no contact picked: the name is typed
        shadowOf(a).clickMenuItem(R.id.action_mark_as_rent);
        shadowOf(a).receiveResult(started(a), Activity.RESULT_CANCELED, null);
        ((EditText) dialog().findViewById(R.id.dialogEditText)).setText("Ann");
        confirm();
        assertTrue(text(a, R.id.txtViewLentTo).contains("Ann"));
        // Choosing the lend item again on a lent movie clears the name it was lent to.
        shadowOf(a).clickMenuItem(R.id.action_mark_as_rent);
        assertNull(db.getMovieDao().getMovieById(id, films).getLentTo());

        shadowOf(a).clickMenuItem(R.id.action_delete_movie);
        // the list takes the returned movie out and offers undo
        assertEquals(id, ((Movie) shadowOf(a).getResultIntent().getSerializableExtra("show_movie")).getId());
        // The row is already gone from the database when the result is set.
        assertNull(db.getMovieDao().getMovieById(id, films));
    }

    @Test
    public void trailersPlayingAndLinks() throws Exception {
        ShowPublicMovieDetailsActivity pub = open(ShowPublicMovieDetailsActivity.class, found("lantern harbor"));
        settle(() -> pub.findViewById(R.id.iconPlayTrailer).isShown());
        // The trailer icon lists two trailers; the second one's key becomes a YouTube watch URL.
        pub.findViewById(R.id.iconPlayTrailer).performClick();
        ListView trailers = (ListView) dialog().findViewById(R.id.trailersListView);
        assertEquals(2, trailers.getCount());
        trailers.performItemClick(null, 1, 1);
        assertEquals("http://www.youtube.com/watch?v=lh2004tsr01", started(pub).getDataString());

        Movie movie = lantern();
        movie.setTrailerUrl("own0trailer");
        movie.setLocation("file:///sdcard/Movies/lantern.mkv");
        movie.setImdbId("tt9100001");
        movie.setHomepage("https://lantern-harbor.example/");
        // A stored movie with its own trailer key, file location, IMDb id and homepage, so each
        // link below has data.
        ShowMovieDetailsActivity a = open(ShowMovieDetailsActivity.class, stored(movie));
        // Waits for the IMDb rating so the rating views are bound before they are clicked.
        settle(() -> !text(a, R.id.txtImdbRating).isEmpty());
        String[] expected = {"http://www.youtube.com/watch?v=own0trailer", "file:///sdcard/Movies/lantern.mkv",
                "http://www.imdb.com/title/tt9100001/", "http://www.rottentomatoes.com/search/?search=Lantern Harbor",
                "http://www.themoviedb.org/movie/5001", "https://lantern-harbor.example/"};
        int[] views = {R.id.iconPlayTrailer, R.id.iconPlayMovie, R.id.txtImdbRating, R.id.txtTomatosRating, R.id.txtDetailRating,
                R.id.iconHomepage};
        // Each view in turn starts an intent whose data must equal the matching entry of expected:
        // the Rotten Tomatoes link searches by title, and the TMDB link uses id 5001.
        for (int i = 0; i < views.length; i++) {
            a.findViewById(views[i]).performClick();
            assertEquals(expected[i], started(a).getDataString());
        }
    }

    @Test
    public void recommendRendersTheDetailsAndSharesThem() throws Exception {
        ShowMovieDetailsActivity a = open(ShowMovieDetailsActivity.class, stored(lantern()));
        shadowOf(a).clickMenuItem(R.id.action_recomend_movie);
        // The recommend item starts a request, which is replayed to build ScreenshotActivity.
        Intent request = started(a);
        new File(StorageDirs.getTmpDir()).mkdirs(); // made once per process, and each test has new storage
        ScreenshotActivity shot = open(ScreenshotActivity.class, new Intent(request));
        // Waits until the screenshot screen finishes with its result.
        settle(() -> shot.isFinishing());

        String image = shadowOf(shot).getResultIntent().getStringExtra("image_uri");
        // The "image_uri" extra is a file path, and the file must have content.
        assertTrue(new File(image).length() > 0);
        // Given that result, the details screen starts an intent that carries the send intent
        // under EXTRA_INTENT, as a chooser does.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(shot).getResultIntent());
        Intent share = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("file://" + image, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void tappingATagFiltersTheList() throws Exception {
        Tag tag = new Tag((int) db.getTagDao().save(new Tag(-1, "Signed")), "Signed");
        // A second, untagged movie in the list gives the tag filter something to remove.
        stored(Movie.Builder.getInstance().withTitle("Copper Sky").withFormatId(MediumFormat.DVD.id).create());
        Movie movie = lantern();
        movie.setTags(TagSetConverter.toIdString(new HashSet<Tag>(Arrays.asList(tag, new Tag((int) db.getTagDao().save(new Tag(-1, "Boxed")), "Boxed")))));
        ShowMovieDetailsActivity a = open(ShowMovieDetailsActivity.class, stored(movie));

        // the tags are stacked, each as wide as the screen allows
        ViewGroup tags = (ViewGroup) a.findViewById(R.id.tagWrapper);
        assertEquals(tags.getChildAt(0).getWidth(), tags.getChildAt(1).getWidth());
        assertTrue(tags.getChildAt(1).getWidth() > 0);
        // Tapping the second tag finishes with RESULT_OK and filters the shared list down to the
        // tagged movie.
        tags.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, CurrentMediumList.getInstance().getFilteredMediums().size());
        assertEquals("Lantern Harbor", CurrentMediumList.getInstance().getFilteredMediums().get(0).getTitle());
    }

    @Test
    public void foundMovieIsAddedToAListAskingAboutDuplicatesAndTheFreeLimit() throws Exception {
        // The same search result is stored first, so adding it again leads to the duplicate
        // question.
        stored(found("paper harbor"));
        ShowPublicMovieDetailsActivity a = open(ShowPublicMovieDetailsActivity.class, found("paper harbor"));
        shadowOf(a).clickMenuItem(R.id.action_add_to_list);
        confirm(); // already in the list: add it again
        assertEquals(2, db.getMovieDao().getMovies(films).size());

        // from an actor's credits the list is asked for; the free version holds 40 titles
        ImportCounter.start(40);
        BuyAppDialogs.forget();
        // "ask_for_destination" makes the add item offer a dialog for choosing the list.
        a = open(ShowPublicMovieDetailsActivity.class, new Intent().putExtra("show_movie", found("quiet orchard"))
                .putExtra("ask_for_destination", Boolean.TRUE));
        shadowOf(a).clickMenuItem(R.id.action_add_to_list);
        ListView lists = (ListView) dialog().findViewById(R.id.movieListListView);
        lists.setItemChecked(0, true);
        confirm();
        assertNotNull(dialog().findViewById(R.id.imgBuyInPlayStory));
        dialog().dismiss();
        // Films still holds only its two copies.
        assertEquals(2, db.getMovieDao().getMovies(films).size());
    }

    @Test
    public void posterAndBackdropFullScreenAndSaved() throws Exception {
        ShowPublicMovieDetailsActivity a = open(ShowPublicMovieDetailsActivity.class, found("lantern harbor"));
        a.findViewById(R.id.imgDetailCover).performClick();
        Intent poster = started(a);
        // The poster click passes the poster path and asks for portrait; the backdrop click below
        // asks for landscape.
        assertEquals("/lantern-harbor.png", poster.getStringExtra("image_path"));
        assertTrue(poster.getBooleanExtra("show_in_portrait", false));
        // The backdrop is clicked on each round until a click starts an activity; peek leaves that
        // intent for started below.
        settle(() -> {
            a.findViewById(R.id.imgBackdrop).performClick();
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        assertTrue(started(a).getBooleanExtra("show_in_landscape", false));

        // the poster arrives after the screen is laid out; it fills the screen's width or height
        ImageLoaderHelper.getDiskLoader(a).pause();
        ShowImageActivity image = open(ShowImageActivity.class, poster);
        ImageLoaderHelper.getDiskLoader(a).resume();
        ImageView shown = (ImageView) image.findViewById(R.id.imageToShowInFullScreen);
        settle(() -> shown.getDrawable() != null);
        // The drawable's bounds mapped through the image matrix give the rectangle shown; rounded,
        // its width or its height must equal the view's.
        RectF fitted = new RectF(shown.getDrawable().getBounds());
        shown.getImageMatrix().mapRect(fitted);
        assertTrue(fitted.toString(), Math.round(fitted.width()) == shown.getWidth() || Math.round(fitted.height()) == shown.getHeight());
        // the folder is made before the task runs: two concurrent first calls would race in mkdirs
        File saved = new File(StorageDirs.getPicturesDirectory("MovieCollection"), "lantern-harbor.png");
        shadowOf(image).clickMenuItem(R.id.action_download);
        // The wait ends when the file has content and the latest dialog is no longer a progress
        // dialog; that dialog must show the saved path.
        settle(() -> saved.length() > 0 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(shows(dialog().getWindow().getDecorView(), saved.getPath()));
    }

    @Test
    public void collectionShowsOwnedMoviesAndOpensThem() throws Exception {
        Movie owned = stored(MCContext.getMediaRepository().loadMovie(5001, AppSettings.locale));
        ShowMovieDetailsActivity a = open(ShowMovieDetailsActivity.class, owned);
        settle(() -> a.findViewById(R.id.txtCollectionName).isShown());
        a.findViewById(R.id.txtCollectionName).performClick();
        CollectionActivity c = open(CollectionActivity.class, started(a));
        GridView grid = (GridView) c.findViewById(R.id.listView);
        // Waits until item 0, the owned movie, carries the green check.
        settle(() -> ((MovieData) grid.getItemAtPosition(0)).iconResId == R.drawable.ic_green_check);

        // Item 1 has iconResId -1 rather than the check.
        assertEquals(-1, ((MovieData) grid.getItemAtPosition(1)).iconResId);
        grid.performItemClick(null, 0, 0);
        // The owned item opens the stored-details screen with the stored id.
        assertEquals(owned.getId(), movie(started(c), ShowMovieDetailsActivity.class).getId());
        grid.performItemClick(null, 2, 2);
        // An item not owned opens public details for TMDB 5003; peek leaves the intent so started
        // can check its "ask_for_destination" flag.
        assertEquals(5003, movie(shadowOf(c).peekNextStartedActivity(), ShowPublicMovieDetailsActivity.class).getTmdbId().intValue());
        assertTrue(started(c).getBooleanExtra("ask_for_destination", false));
    }

    @Test
    public void actorDetailsWithFilmographyOpenACreditedMovie() throws Exception {
        ShowPublicMovieDetailsActivity a = open(ShowPublicMovieDetailsActivity.class, found("lantern harbor"));
        RecyclerView cast = (RecyclerView) a.findViewById(R.id.actorsRecycler);
        // Waits until the cast list has bound at least one row.
        settle(() -> cast.getChildCount() > 0);
        cast.getChildAt(0).performClick();
        PersonDetailsActivity p = open(PersonDetailsActivity.class, started(a));
        RecyclerView credits = (RecyclerView) p.findViewById(R.id.creditsRecycler);
        settle(() -> credits.getChildCount() > 0);

        // The person screen titles its action bar with the actor's name.
        assertEquals("Mara Ellison", p.getSupportActionBar().getTitle());
        p.findViewById(R.id.iconHomepage).performClick();
        assertEquals("https://mara-ellison.example/", started(p).getDataString());
        credits.getChildAt(0).performClick();
        // The first credit opens public details for a movie with a TMDB id.
        assertNotNull(movie(started(p), ShowPublicMovieDetailsActivity.class).getTmdbId());
    }
}
