/*
 * Robolectric tests drive the movie edit screens end to end: the single edit screen, the batch
 * edit screen, and the cover and backdrop pickers. Each test builds an activity from an intent,
 * types into its fields, fires menu items, presses the latest alert dialog and reads the saved
 * movies back from the database. Requests to other activities are taken from the shadow's
 * started-for-result queue and answered with receiveResult; the two pickers are run and their own
 * result is handed back. setUp resets shared static state and makes a new "Films" list current,
 * and stored, films and savedCover all work on that list. waitFor polls the main looper for work
 * that finishes later.
 */
package de.belberel.android.moviecollection.edit;

import de.belberel.android.moviecollection.util.BuyAppDialogs;
import static org.junit.Assert.*;
import static de.belberel.android.moviecollection.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import de.belberel.android.image.BitmapUtils;
import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.activities.*;
import de.belberel.android.moviecollection.app.*;
import de.belberel.android.moviecollection.backup.StorageDirs;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.converter.TagSetConverter;
import de.belberel.android.moviecollection.db.entities.*;
import de.belberel.android.moviecollection.util.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Other apps' answers (gallery, camera, crop, scanner, file chooser) are results handed back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditMovieTest {

    /**
     * The list made fresh in each setUp; stored saves into it, films() reads it, and it is the
     * current list unless a test switches lists.
     */
    private ListEntity films;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once for the whole class, before the first setUp.
        StandIns.start();
    }

    @Before
    public void setUp() {
        // as in a fresh app process
        ImportCounter.deactivate();
        // The tag cache is static, so it is emptied to keep one test's tags from reaching the next
        // test.
        CacheManager.getTags().clear();
        // Picture files and covers are written under these directories, so they must exist first;
        // mkdirs just returns false when they already do.
        new File(StorageDirs.getTmpDir()).mkdirs();
        new File(StorageDirs.getCapturedPosterDir()).mkdirs();
        films = newList("Films", ListType.MOVIES);
        CurrentMediumList.getInstance().setCurrentList(films);
    }

    static ListEntity newList(String name, ListType type) {
        // save does not hand back the new row, so the loaded lists are scanned by name; with
        // duplicate names the first match wins, and no match fails the test with the name as
        // message.
        MCContext.getDatabase().getListDao().save(new ListEntity(-1, null, name, 9, 0, type.getId()), true);
        for (ListEntity saved : MCContext.loadListEntities()) {
            if (saved.getListName().equals(name)) {
                return saved;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Every stored movie gets the note "my note" and the DVD format, which later tests check are
     * kept by reload and batch edit.
     */
    Movie stored(String title, int tmdbId) throws Exception {
        Movie movie = new Movie(-1);
        movie.setTitle(title);
        movie.setTmdbId(tmdbId);
        movie.setNote("my note");
        movie.setFormatId(MediumFormat.DVD.id);
        MCContext.getDatabase().getMovieDao().saveMovie(movie, films);
        // The last movie of the list is taken as the one just saved, now carrying its database id.
        return films().get(films().size() - 1);
    }

    List<Movie> films() {
        // Each call queries the database again, so assertions see what the activity actually
        // wrote.
        return MCContext.getDatabase().getMovieDao().getMovies(films);
    }

    /** As AddMediumDialog "New" (a Movie with id -1), the details and the list (the stored one) start it. */
    static ActivityController<EditMovieDetailsActivity> start(Movie movie, String... code) {
        // The movie travels as the "movie_details" extra; only the first code is used, always
        // tagged as EAN13, and setup() runs the activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMovieDetailsActivity.class);
        intent.putExtra("movie_details", movie);
        if (code.length > 0) {
            intent.putExtra("code", code[0]).putExtra("code_type", BarcodeFormat.EAN13);
        }
        return Robolectric.buildActivity(EditMovieDetailsActivity.class, intent).setup();
    }

    static EditMovieDetailsActivity newMovie(String title) {
        Movie emptyMovie = new Movie(-1);
        emptyMovie.setTitle(title);
        // A new movie starts on the default media format; the first test checks that this format
        // survives the save.
        emptyMovie.setFormatId(AppSettings.defaultMediaFormat);
        return start(emptyMovie).get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void select(Activity a, int id) {
        // The menu item carries only the id, which is enough for onOptionsItemSelected; idling the
        // main looper afterwards runs any work the handler posted.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds; the assert after the
        // loop makes a timeout fail the test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int... button) {
        // Without a button argument the positive button is pressed, and then posted work is run.
        dialog.getButton(button.length > 0 ? button[0] : AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static CheckBox box(View view, String label) {
        // Depth-first search that returns the first CheckBox whose text equals label exactly, or
        // null if the tree has none; the loop stops at the first hit.
        CheckBox found = view instanceof CheckBox && label.equals(((CheckBox) view).getText().toString()) ? (CheckBox) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = box(((ViewGroup) view).getChildAt(i), label);
        }
        return found;
    }

    static Intent nextForResult(Activity a) throws Exception {
        // Waits until a for-result start is queued, then takes it off the queue so the next call
        // sees the next request.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static void answer(Activity a, Intent request, Activity answering) {
        // Hands the picker's setResult code and intent back to a as the answer to request.
        shadowOf(a).receiveResult(request, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
    }

    /**
     * The device's media provider. At a target below API 30 the framework has it scan a file handed
     * to the camera and hands on the content Uri it answers; here that Uri keeps the file's path.
     */
    public static class MediaProvider extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + arg));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations do nothing and return null or zero.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    static String picture(String path, int width, int height) {
        // Writes a blank ARGB bitmap of the given size and returns the path saveBitmap reports.
        return BitmapUtils.saveBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), path);
    }

    static String output(Intent intent) {
        // The path of the file the request asked the other app to write into.
        return ((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
    }

    Bitmap savedCover() throws Exception {
        // Checks that the first film's poster is a file path before decoding that file; each call
        // queries the database again.
        assertTrue(films().get(0).isPosterFilePath());
        return BitmapFactory.decodeStream(new FileInputStream(films().get(0).getPosterPathToFile()));
    }

    @Test
    public void createByHandEditAndSaveAllFieldsAndRefuseEmptyTitle() throws Exception {
        // An empty title must be refused: the activity stays open and nothing is stored.
        EditMovieDetailsActivity a = newMovie("");
        select(a, action_save);
        assertFalse(a.isFinishing());
        assertTrue(films().isEmpty());

        int[] fields = {editTextDetailCustomTitle, editTxtDetailYear, editTextDetailDuration,
            editTextDetailGenre, editTextDetailActors, editTextDetailDirector, editTextDetailNote,
            editTextDetailCustomNumber, editTextDetailImdbId, editTextDetailBarcode,
            editTextDetailYouTubeTrailerId, editTextDetailLocation, editTextDetailProduction,
            editTextDetailCertification, editTextDetailHomepage};
        // The values line up with fields by index and with read below; String.valueOf lets the
        // year 1999 and duration 101 compare as text.
        String[] values = {"Ferry", "1999", "101", "Drama", "Ada Rook", "Silas Venn", "signed", "17",
            "tt0000017", "EAN13|4006381333931", "abc123", "shelf 2", "US", "PG", "http://ferry.test/"};
        // The spaces around the title are trimmed on save, as the title assertion below shows.
        type(a, editTextDetailTitle, " Night Ferry ");
        for (int i = 0; i < fields.length; i++) {
            type(a, fields[i], values[i]);
        }
        select(a, action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Movie m = films().get(0);
        Object[] read = {m.getCustomTitle(), m.getReleaseDateYear(), m.getDuration(), m.getGenres(),
            m.getActors(), m.getDirector(), m.getNote(), m.getCustomId(), m.getImdbId(), m.getBarcode(),
            m.getTrailerUrl(), m.getLocation(), m.getProduction(), m.getCertifications(), m.getHomepage()};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], String.valueOf(read[i]));
        }
        assertEquals("Night Ferry", m.getTitle());
        assertEquals(AppSettings.defaultMediaFormat, m.getFormatId());

        // Reopening the stored movie and saving updates the same row, so the count stays 1, and
        // the cleared note is saved as null.
        EditMovieDetailsActivity b = start(m).get();
        assertEquals("Night Ferry", text(b, editTextDetailTitle));
        type(b, editTextDetailNote, "");
        select(b, action_save);
        assertEquals(1, films().size());
        assertNull(films().get(0).getNote());
    }

    @Test
    public void duplicateAsksNewMovieAsksForItsListAndFreeLimitHolds() throws Exception {
        BuyAppDialogs.forget();
        Movie found = stored("Lantern Harbor", 5001);
        // Id -1 makes the stored copy count as new while it keeps tmdb id 5001, so saving asks the
        // duplicate question and nothing is stored until the positive button is pressed.
        found.setId(-1);
        select(start(found).get(), action_save);
        assertEquals(1, films().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.movie_already_exists_question),
            shadowOf(dialog()).getMessage());
        press(dialog());
        assertEquals(2, films().size());

        // With a series list current, saving a new movie asks which lists to use; only "Films" is
        // checked, so the movie lands there and the count goes to 3.
        CurrentMediumList.getInstance().setCurrentList(newList("Shows", ListType.SERIES));
        select(newMovie("Night Ferry"), action_save);
        ListView lists = (ListView) dialog().findViewById(movieListListView);
        for (int i = 0; i < lists.getAdapter().getCount(); i++) {
            lists.setItemChecked(i, "Films".equals(lists.getAdapter().getItem(i)));
        }
        press(dialog());
        assertEquals(3, films().size());

        // 37 more movies bring the list to 40; one more is refused with the upgrade dialog, the
        // count stays 40 and the activity stays open.
        while (films().size() < 40) {
            stored("Movie", 0);
        }
        CurrentMediumList.getInstance().setCurrentList(films);
        EditMovieDetailsActivity a = newMovie("One too many");
        select(a, action_save);
        assertEquals(40, films().size());
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.please_upgrade), shadowOf(dialog()).getTitle());
        dialog().dismiss();
    }

    @Test
    public void reloadFromTmdbKeepsOwnFields() throws Exception {
        // The stored title "Old Title" with id 5001 is replaced by the reloaded data, while the
        // note and DVD format set by stored are kept.
        EditMovieDetailsActivity a = start(stored("Old Title", 5001)).get();
        select(a, action_reload_data);
        // The reload finishes after select returns, so the title is polled.
        waitFor(() -> "Lantern Harbor".equals(text(a, editTextDetailTitle)));
        select(a, action_save);
        Movie m = films().get(0);
        assertEquals(Integer.valueOf(2004), m.getReleaseDateYear());
        assertTrue(m.getDescription().contains("lantern signal"));
        assertEquals("my note", m.getNote());
        assertEquals(MediumFormat.DVD.id, m.getFormatId());
    }

    @Test
    public void batchEditWritesCheckedFieldsOnlyAfterConfirming() throws Exception {
        stored("One", 0);
        stored("Two", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BatchEditMovieDetailsActivity.class);
        // Both the intent and the current list get the two movies.
        intent.putExtra("movies_list", new ArrayList<Medium>(films()));
        CurrentMediumList.getInstance().setMediums(new ArrayList<Medium>(films()));
        Activity a = Robolectric.buildActivity(BatchEditMovieDetailsActivity.class, intent).setup().get();
        type(a, editTextDetailGenre, "Noir");
        ((CheckBox) a.findViewById(txtDetailGenreHeader)).setChecked(true);
        type(a, editTextDetailNote, "not checked");
        select(a, action_save);
        // Save alone writes nothing; the change waits for the dialog.
        assertNull(films().get(0).getGenres());

        press(dialog());
        waitFor(() -> a.isFinishing());
        assertEquals(2, films().size());
        for (Movie m : films()) {
            // Both movies get the checked genre and keep the note from stored.
            assertEquals("Noir|my note", m.getGenres() + "|" + m.getNote());
        }
        // the main screen builds its rows again on its return
        assertTrue(CurrentMediumList.isMediumListEmpty());
    }

    @Test
    public void formatsAndTags() throws Exception {
        Movie movie = new Movie(-1);
        movie.setTitle("Night Ferry");
        movie.setFormatId(MediumFormat.BLU_RAY_3D.id);
        // The 3D Blu-ray defaults include HD, which the format dialog shows pre-checked.
        movie.setExtendedFormats(MediumFormat.BLU_RAY_3D.defaultResIds);
        EditMovieDetailsActivity a = start(movie).get();

        a.findViewById(llAllFormats).performClick();
        // The root view lets box search the whole dialog, not just the list.
        View formats = dialog().findViewById(listMediaSelection).getRootView();
        assertTrue(box(formats, ExtendedFormat.RES_HD.name).isChecked());
        box(formats, MediumFormat.DVD.name).setChecked(true);
        box(formats, ExtendedFormat.AUDIO_DD51.name).setChecked(true);
        press(dialog());

        a.findViewById(editTextDetailTags).performClick();
        AlertDialog tagDialog = dialog();
        ListView tags = (ListView) tagDialog.findViewById(tagsListView);
        // 7 tags before Signed is added; adding makes 8, and deleting the sixth brings the count
        // back to 7 at the end.
        assertEquals(7, tags.getAdapter().getCount());
        ((EditText) tagDialog.findViewById(editTextTag)).setText("Signed");
        tagDialog.findViewById(txtAddTag).performClick();
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            String name = ((Tag) tags.getAdapter().getItem(i)).getName();
            tags.setItemChecked(i, name.equals("Signed") || name.equals("Director's cut"));
        }
        // deleting a tag above a checked one keeps the checks on their tags
        tags.getAdapter().getView(6, null, tags).findViewById(deleteButton).performClick();
        press(dialog());
        press(tagDialog);
        // Signed and Director's cut are the two checked tags, one per line.
        assertEquals(2, text(a, editTextDetailTags).split("\n").length);
        select(a, action_save);

        Movie m = films().get(0);
        // Formats combine as bits, so adding DVD ORs its id into the 3D Blu-ray id.
        assertEquals(MediumFormat.BLU_RAY_3D.id | MediumFormat.DVD.id, m.getFormatId());
        // no 8K: the 3D bit has no box and must not pre-check another
        assertEquals(ExtendedFormat.RES_HD.id | ExtendedFormat.AUDIO_DD51.id, m.getExtendedFormats() & ~ExtendedFormat.DIMENSION_3D.id);
        assertEquals(2, TagSetConverter.fromIdString(m.getTags()).size());
        // Signed saved, Trilogy (6) deleted
        assertEquals(7, MCContext.getDatabase().getTagDao().getAll().size());
    }

    @Test
    public void barcodeTrailerSearchAndLocation() throws Exception {
        EditMovieDetailsActivity a = newMovie("Night Ferry");
        select(a, action_scan);
        Intent scan = nextForResult(a);
        // The scanner's answer comes back as the text "EAN13|code" in the barcode field.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", BarcodeFormat.EAN13));
        assertEquals("EAN13|4006381333931", text(a, editTextDetailBarcode));

        a.findViewById(searchYouTubeTrailer).performClick();
        // The trailer search is a plain start, not for a result; it searches in the named package
        // using the typed title as query.
        Intent youTube = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH + " com.google.android.youtube Night Ferry",
            youTube.getAction() + " " + youTube.getPackage() + " " + youTube.getStringExtra("query"));

        a.findViewById(searchFileLocation).performClick();
        // The chosen content Uri is saved as the location text.
        shadowOf(a).receiveResult(nextForResult(a), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/video/7")));
        select(a, action_save);
        assertEquals("content://media/video/7", films().get(0).getLocation());

        // a scanned code handed on with the movie is offered once
        ActivityController<EditMovieDetailsActivity> offered = start(new Movie(-1), "5012345678900");
        AlertDialog offer = dialog();
        press(offer, AlertDialog.BUTTON_NEGATIVE);
        // After the offer is declined, pausing and resuming must not show a new dialog, so the
        // latest dialog is still the same object.
        offered.pause().resume();
        assertSame(offer, dialog());
        // A new activity with the same code offers it again, and accepting fills the barcode
        // field.
        EditMovieDetailsActivity b = start(new Movie(-1), "5012345678900").get();
        press(dialog());
        assertEquals("EAN13|5012345678900", text(b, editTextDetailBarcode));
    }

    @Test
    public void galleryPictureIsCroppedHereWhereNoCropAppAnswers() throws Exception {
        EditMovieDetailsActivity a = newMovie("Night Ferry");
        a.findViewById(imgDetailCoverEditGalleryIcon).performClick();
        Intent pick = nextForResult(a);

        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // crop request fails and the screen crops the picture itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String chosen = picture(File.createTempFile("gallery", ".jpg").getPath(), 800, 1200);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(chosen))));
        select(a, action_save);

        int height = AppSettings.getCoverHeightFromScreen(a.getWindowManager());
        assertEquals(height, savedCover().getHeight());
        // The width follows the height divided by 1.45, rounded; a height of 1450 gives a width of
        // 1000.
        assertEquals(Math.round(height / 1.45), savedCover().getWidth());
    }

    @Test
    public void photoIsCroppedByTheCropApp() throws Exception {
        EditMovieDetailsActivity a = newMovie("Night Ferry");
        // The camera icon needs the camera permission, and the provider answers the media call
        // with the file's path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        a.findViewById(imgDetailCoverEditCameraIcon).performClick();
        Intent capture = nextForResult(a);
        picture(output(capture), 800, 1200);
        // The camera writes into the output Uri and answers with no intent.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = nextForResult(a);
        picture(output(crop), 100, 145);
        // the crop app wrote the file and returns no intent
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        select(a, action_save);
        // The cover keeps the crop app's height of 145.
        assertEquals(145, savedCover().getHeight());
    }

    @Test
    public void tmdbPosterAndBackdropsAreChosenInTheirPickers() throws Exception {
        EditMovieDetailsActivity a = start(stored("Lantern Harbor", 5001)).get();

        a.findViewById(imgDetailCover).performClick();
        Intent covers = nextForResult(a);
        Activity coverPicker = Robolectric.buildActivity(ShowMediumCoversActivity.class, covers).setup().get();
        GridView grid = (GridView) coverPicker.findViewById(gridViewMovieCovers);
        // Clicking the first cover sets the picker's result, which is then handed back to the edit
        // screen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        answer(a, covers, coverPicker);

        a.findViewById(txtChooseBackdrops).performClick();
        Intent backdrops = nextForResult(a);
        Activity backdropPicker = Robolectric.buildActivity(ShowMediumBackdropsActivity.class, backdrops).setup().get();
        // Apply with no backdrop checked keeps the picker open; after the first box is checked,
        // apply sets its result.
        select(backdropPicker, action_apply);
        assertFalse(backdropPicker.isFinishing());
        ListView list = (ListView) backdropPicker.findViewById(listViewMediumBackdrops);
        list.getAdapter().getView(0, null, list).findViewById(checkBox).performClick();
        select(backdropPicker, action_apply);
        answer(a, backdrops, backdropPicker);
        select(a, action_save);

        // The poster and backdrop paths come from the two picker answers.
        assertEquals("/lantern-harbor.png", films().get(0).getPosterPath());
        assertEquals("/lantern-harbor-bd.png", films().get(0).getBackdropPath());
    }
}
