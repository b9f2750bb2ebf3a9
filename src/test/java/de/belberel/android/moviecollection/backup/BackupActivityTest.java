/*
 * Drives BackupActivity under Robolectric through full binary backups, custom XML and CSV exports,
 * restoring a file opened from another app, sharing, viewing and deleting a backup, and a restore
 * refused past the free limit. Restore tests seed known content, take a text snapshot, export,
 * empty the database, restore and compare snapshots. Export and import run as tasks tracked in
 * TaskRegistry, and awaitTask idles the main looper until a task's key leaves the registry.
 * Dialogs are reached as ShadowAlertDialog's latest one, so each button click must follow the
 * action that shows that dialog.
 */
package de.belberel.android.moviecollection.backup;

import de.belberel.android.moviecollection.util.BuyAppDialogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BackupActivity;
import de.belberel.android.moviecollection.app.ImportCounter;
import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.BackupContainer;
import de.belberel.android.moviecollection.db.entities.Episode;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.MovieList;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.tasks.TaskRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    /**
     * Read once per test instance, and JUnit makes a new instance for each test.
     */
    private final MovieCollectionOpenHelper db = MCContext.getDatabase();

    @Before
    public void setUp() {
        ImportCounter.deactivate();
        // the app makes its folders once a process; each test has a new external storage folder
        new File(StorageDirs.getBackupDir()).mkdirs();
        new File(StorageDirs.getTmpDir()).mkdirs();
    }

    /** Two lists (movies; a series with seasons and episodes) and a tag, in place of the new database's. */
    private void seed() throws Exception {
        // Clears whatever the new database holds before adding known content, so snapshot covers
        // only the seeded data.
        emptyDatabase();
        // save returns the tag's id, and the first movie stores that id as its tags text. A
        // restore therefore has to keep tag ids for the snapshots to match.
        final long tag = db.getTagDao().save(new Tag(-1, "Signed"));
        db.getListDao().save(new ListEntity(-1, null, "Films", 0, 0, ListType.MOVIES.getId()), true);
        db.getListDao().save(new ListEntity(-1, null, "Shows", 1, 0, ListType.SERIES.getId()), true);
        // Lists are read back to get their saved ids. Index 0 is taken as Films and index 1 as
        // Shows.
        final List<ListEntity> lists = MCContext.loadListEntities();
        db.getMovieDao().saveMovies(Arrays.asList(Movie.Builder.getInstance().withTitle("Paper Harbor").withYear(2011)
                .withRating(7.5).withTags(String.valueOf(tag)).withFormatId(1).create(),
                Movie.Builder.getInstance().withTitle("Quiet Mile").withGenre("Drama").withFormatId(2).create()), lists.get(0));
        final Series series = new Series(-1);
        series.setTitle("Harbor Watch");
        // Seasons 1 and 2, each with two episodes, one of them named after its season number.
        for (int number = 1; number <= 2; number++) {
            final Season season = new Season(number, null, null, number);
            season.setEpisodes(new ArrayList<Episode>(Arrays.asList(new Episode(2, null, null),
                    new Episode(-1, null, null, 1, "Pilot " + number, null, null, "Disc " + number, null, null, null))));
            series.getSeasons().add(season);
        }
        db.getSeriesDao().saveSeries(series, lists.get(1));
    }

    /** Lists with their movies, series, seasons and episodes, and the tags, as text. */
    private String snapshot() {
        // Fields are joined without separators, which is enough because only the equality of two
        // snapshots matters. An empty database yields "[]": no list text, followed by the empty
        // tag set.
        final StringBuilder b = new StringBuilder();
        for (final ListEntity list : db.getListDao().getAll()) {
            b.append(list.getListName()).append(list.getListType()).append(list.getOrder()).append(':');
            if (list.getListType() == ListType.MOVIES.getId()) {
                for (final Movie m : db.getMovieDao().getMovies(list)) {
                    b.append(' ').append(m.getTitle()).append(m.getReleaseDateYear()).append(m.getGenres())
                            .append(m.getRating()).append(m.getTags()).append(m.getFormatId());
                }
            } else {
                for (final Series s : db.getSeriesDao().getAllSeries(list)) {
                    b.append(' ').append(s.getTitle());
                    for (final Season season : s.getSeasons()) {
                        b.append(" S").append(season.getSeasonNumber()).append(season.getFormatId());
                        // Episodes are read through the episode DAO by season id rather than taken
                        // from the season object.
                        for (final Episode e : db.getEpisodeDao().loadEpisodes(season.getId())) {
                            b.append(" E").append(e.getEpisodeNumber()).append(e.getEpisodeName()).append(e.getLocation());
                        }
                    }
                }
            }
        }
        // The TreeSet sorts id plus name, so the order in which the DAO returns tags does not
        // matter, while a changed id does.
        final TreeSet<String> tags = new TreeSet<String>();
        for (final Tag tag : db.getTagDao().getAll()) {
            tags.add(tag.getId() + tag.getName());
        }
        return b.append(tags).toString();
    }

    private void emptyDatabase() {
        // Deletes each list through the DAO, then all tags. The check below only sees data that
        // snapshot reaches through lists and tags.
        for (final ListEntity list : db.getListDao().getAll()) {
            db.getListDao().delete(list);
        }
        db.getTagDao().deleteAll();
        assertEquals("[]", snapshot());
    }

    private static BackupActivity start(final Intent intent) {
        // setup() runs create, start and resume, so the backup list, and any dialog the intent
        // leads to, exist on return.
        return Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
    }

    /** As the drawer's backup entry starts it. */
    private static BackupActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), BackupActivity.class));
    }

    /** Idles the main thread until the task has left the registry. */
    private static void awaitTask(final String key) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and then sleeping 10 ms, about five seconds,
        // before the key must be gone.
        for (int i = 0; i < 500 && TaskRegistry.getInstance().tasks.containsKey(key); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(key, TaskRegistry.getInstance().tasks.containsKey(key));
    }

    private static void click(final AlertDialog dialog, final int button) {
        // Idling afterwards runs whatever the button's handler posted.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void selectFirst(final BackupActivity activity) {
        final ListView backups = (ListView) activity.findViewById(R.id.listViewBackups);
        // The clicked view is a newly built row for position 0. Selecting it makes the share, open
        // and delete items visible, as a test below checks.
        backups.performItemClick(backups.getAdapter().getView(0, null, backups), 0, 0);
    }

    /** Restores the first backup of the list, replacing everything. */
    private static void restoreFirst(final BackupActivity activity) throws Exception {
        selectFirst(activity);
        activity.findViewById(R.id.btnImport).performClick();
        // The import button shows this prompt, so it is the latest dialog, and its neutral button
        // starts the import task awaited next.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        awaitTask("BackupImportWorkerTask");
    }

    private static File onlyBackup(final String suffix) {
        // listFiles returns null for a missing folder, which setUp prevents. Exactly one file is
        // expected, which relies on each test's new storage folder.
        final File[] files = new File(StorageDirs.getBackupDir()).listFiles();
        assertEquals(1, files.length);
        // A full backup ends in ".mcbf". An XML export ends in ".mcbf.xml", which would not pass a
        // ".mcbf" check.
        assertTrue(files[0].getName().endsWith(suffix));
        return files[0];
    }

    /** Checks the boxes with the given labels, unchecks the others. */
    private static void check(final ViewGroup group, final String... labels) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child is cast to CheckBox. Labels must match the box text exactly, and boxes
            // not named are unchecked.
            final CheckBox box = (CheckBox) group.getChildAt(i);
            box.setChecked(Arrays.asList(labels).contains(box.getText().toString()));
        }
    }

    /**
     * Opens the custom export dialog, picks the format and destination by their radio button ids
     * and chooses lists. It returns without confirming, so a caller can also pick fields.
     */
    private static AlertDialog customExport(final BackupActivity activity, final int format, final int destination,
            final String... lists) {
        activity.findViewById(R.id.btnCustomExport).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(format).performClick();
        dialog.findViewById(destination).performClick();
        check((ViewGroup) dialog.findViewById(R.id.listListSelection), lists);
        return dialog;
    }

    @Test
    public void fullBinaryBackupRestoresIntoAnEmptiedDatabase() throws Exception {
        seed();
        final String before = snapshot();
        final BackupActivity activity = start();
        activity.findViewById(R.id.btnFullExport).performClick();
        awaitTask("BackupExportWorkerTask");
        onlyBackup(".mcbf");

        // Emptied after the snapshot, so only the restore can bring the content back.
        emptyDatabase();
        restoreFirst(activity);
        assertEquals(before, snapshot());
    }

    @Test
    public void xmlExportHandedOverByAnotherAppIsRestored() throws Exception {
        seed();
        final String before = snapshot();
        // Both lists go to a local XML file.
        click(customExport(start(), R.id.radioBtnXml, R.id.radioDestLocal, "Films", "Shows"), AlertDialog.BUTTON_POSITIVE);
        awaitTask("BackupExportWorkerTask");
        final File xml = onlyBackup(".mcbf.xml");

        emptyDatabase();
        // a file manager or mail app opens the file with the app (VIEW, routed by the manifest)
        final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(xml), "text/xml");
        assertEquals(BackupActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        // a mail app's attachment comes as a content link, which the restore can't read as a file
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://mail/attachment/" + xml.getName()), "text/xml"), 0));
        // Opening with the VIEW intent shows a restore prompt straight away, and its positive
        // button starts the import.
        final ActivityController<BackupActivity> opened = Robolectric.buildActivity(BackupActivity.class, view).setup();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        awaitTask("BackupImportWorkerTask");
        assertEquals(before, snapshot());
        // back from the background, the restore is not offered again
        final int dialogs = ShadowDialog.getShownDialogs().size();
        opened.pause().resume();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void csvExportOfChosenColumnsIsShared() throws Exception {
        seed();
        final BackupActivity activity = start();
        // CSV to a share target with only Films chosen. The field boxes checked next are in the
        // same dialog.
        final AlertDialog dialog = customExport(activity, R.id.radioBtnCsv, R.id.radioDestShare, "Films");
        check((ViewGroup) dialog.findViewById(R.id.listFieldSelection), "Title", "Year");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        awaitTask("BackupExportWorkerTask");

        // Sharing starts a chooser whose EXTRA_INTENT holds the SEND intent carrying the file.
        final Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        final File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(csv.getName().endsWith(".csv"));
        // The header uses lowercase keys and every value is quoted. Quiet Mile has no year, so its
        // field is empty, and the genre is absent because only Title and Year were checked.
        assertEquals(Arrays.asList("\"title\",\"year\"", "\"Paper Harbor\",\"2011\"", "\"Quiet Mile\",\"\""), Files.readAllLines(csv.toPath()));
    }

    @Test
    public void backupFileIsSharedOpenedAndDeleted() throws Exception {
        // No seeding here: an export of whatever the database holds is enough to test the file
        // actions.
        final BackupActivity activity = start();
        activity.findViewById(R.id.btnFullExport).performClick();
        awaitTask("BackupExportWorkerTask");
        final File backup = onlyBackup(".mcbf");
        final Menu menu = ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu();
        // Share stays hidden until a backup is selected.
        assertFalse(menu.findItem(R.id.action_share_backup).isVisible());
        selectFirst(activity);
        for (final int item : new int[] { R.id.action_share_backup, R.id.action_show_external, R.id.action_delete_backup }) {
            assertTrue(menu.findItem(item).isVisible());
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_backup));
        // The share chooser wraps a SEND intent whose stream is the backup's file Uri.
        final Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(backup), send.getParcelableExtra(Intent.EXTRA_STREAM));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_external));
        // Show external starts a VIEW intent directly rather than through a chooser.
        final Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(backup), open.getData());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_backup));
        // Delete asks first. Confirming removes the file and leaves the list empty.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(backup.exists());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewBackups)).getAdapter().getCount());
    }

    @Test
    public void restorePastTheFreeLimitIsRefused() throws Exception {
        final List<Movie> movies = new ArrayList<Movie>();
        // Forty-one movies in one movie list, written as a backup with ObjectBackupHandler so the
        // restore finds it as the first entry.
        for (int id = 1; id <= 41; id++) {
            movies.add(Movie.Builder.getInstance().withId(id).withTitle("Movie " + id).withFormatId(1).create());
        }
        new ObjectBackupHandler().createBackup(new BackupContainer(Collections.<de.belberel.android.moviecollection.db
                .entities.List>singletonList(new MovieList(1, "Films", "movies_backup", 0, movies)), null, 3));

        BuyAppDialogs.forget();
        final BackupActivity activity = start();
        restoreFirst(activity);
        // The restore stops at the limit and shows the buy dialog.
        final AlertDialog buyApp = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(buyApp.isShowing());
        assertNotNull(buyApp.findViewById(R.id.txtBuyApp));
        // Of the 41 movies in the backup, only 40 reach the first list.
        assertEquals(40, db.getMovieDao().getMovies(MCContext.loadListEntities().get(0)).size());
        buyApp.dismiss();
    }
}
