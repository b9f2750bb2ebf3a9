package de.belberel.android.moviecollection.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BackupActivity;
import de.belberel.android.moviecollection.app.ImportCounter;
import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.BackupContainer;
import de.belberel.android.moviecollection.db.entities.Episode;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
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
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    private MovieCollectionOpenHelper db;

    @Before
    public void setUp() {
        ImportCounter.deactivate();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Crouton.cancelAllCroutons();
        db = MCContext.getDatabase();
        // the app keeps its folders for the process; each test has a new external storage folder
        new File(StorageDirs.getBackupDir()).mkdirs();
        new File(StorageDirs.getTmpDir()).mkdirs();
    }

    private void seed() throws Exception {
        emptyDatabase(); // without the lists and tags a new database starts with
        final ListEntity films = list("Films", ListType.MOVIES, 0);
        final long tagId = db.getTagDao().save(new Tag(-1, "Signed"));
        db.getMovieDao().saveMovies(Arrays.asList(
                Movie.Builder.getInstance().withTitle("Paper Harbor").withYear(2011).withRating(7.5)
                        .withTags(String.valueOf(tagId)).withFormatId(MediumFormat.DVD.id).create(),
                Movie.Builder.getInstance().withTitle("Quiet Mile").withGenre("Drama")
                        .withFormatId(MediumFormat.BLU_RAY.id).create()), films);
        final Series series = new Series(-1);
        series.setTitle("Harbor Watch");
        for (int number = 1; number <= 2; number++) {
            final Season season = new Season(number, null, null, MediumFormat.DVD.id);
            season.setEpisodes(new ArrayList<Episode>(Arrays.asList(
                    new Episode(-1, null, null, 1, "Pilot " + number, null, null, "Disc " + number, null, null, null),
                    new Episode(2, null, null))));
            series.getSeasons().add(season);
        }
        db.getSeriesDao().saveSeries(series, list("Shows", ListType.SERIES, 1));
    }

    private ListEntity list(final String name, final ListType type, final int order) {
        final ListEntity list = new ListEntity(-1, null, name, order, 0, type.getId());
        db.getListDao().save(list, true);
        for (final ListEntity saved : MCContext.loadListEntities()) {
            if (saved.getId() == list.getId()) {
                return saved;
            }
        }
        throw new AssertionError();
    }

    /** Lists with their movies, series, seasons and episodes, and the tags, as text. */
    private String snapshot() {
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
                        for (final Episode e : db.getEpisodeDao().loadEpisodes(season.getId())) {
                            b.append(" E").append(e.getEpisodeNumber()).append(e.getEpisodeName()).append(e.getLocation());
                        }
                    }
                }
            }
            b.append('\n');
        }
        final TreeSet<String> tags = new TreeSet<String>();
        for (final Tag tag : db.getTagDao().getAll()) {
            tags.add(tag.getId() + tag.getName());
        }
        return b.append(tags).toString();
    }

    private void emptyDatabase() {
        for (final ListEntity list : db.getListDao().getAll()) {
            db.getListDao().delete(list);
        }
        db.getTagDao().deleteAll();
        assertEquals("[]", snapshot());
    }

    private static BackupActivity start(final Intent intent) {
        final ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class, intent);
        return controller.setup().get();
    }

    private static Intent fromDrawer() {
        // as the drawer's backup entry starts it
        return new Intent(RuntimeEnvironment.getApplication(), BackupActivity.class);
    }

    /** Idles the main thread until the task has left the registry. */
    private static void awaitTask(final String key) throws InterruptedException {
        for (int i = 0; i < 500 && TaskRegistry.getInstance().tasks.containsKey(key); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse("task still running: " + key, TaskRegistry.getInstance().tasks.containsKey(key));
        ShadowLooper.idleMainLooper();
    }

    private static void click(final AlertDialog dialog, final int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Croutons queue up; each shows for a few seconds. */
    private static boolean crouton(final BackupActivity activity, final String text) {
        for (int i = 0; i < 10 && !shows(activity.getWindow().getDecorView(), text); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(final View view, final String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void select(final BackupActivity activity, final int position) {
        final ListView backups = (ListView) activity.findViewById(R.id.listViewBackups);
        backups.performItemClick(backups.getAdapter().getView(position, null, backups), position, position);
    }

    private static void restoreSelected(final BackupActivity activity, final int button) throws Exception {
        select(activity, 0);
        activity.findViewById(R.id.btnImport).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), button);
        awaitTask("BackupImportWorkerTask");
    }

    private static File onlyBackup() {
        final File[] files = new File(StorageDirs.getBackupDir()).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /** The custom export dialog with the given format and destination and the given lists checked. */
    private static AlertDialog customExport(final BackupActivity activity, final int format, final int destination,
            final String... names) {
        activity.findViewById(R.id.btnCustomExport).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(format).performClick();
        dialog.findViewById(destination).performClick();
        final ViewGroup lists = (ViewGroup) dialog.findViewById(R.id.listListSelection);
        for (int i = 0; i < lists.getChildCount(); i++) {
            final CheckBox box = (CheckBox) lists.getChildAt(i);
            box.setChecked(Arrays.asList(names).contains(box.getText().toString()));
        }
        return dialog;
    }

    @Test
    public void fullBinaryBackupRestoresIntoAnEmptiedDatabase() throws Exception {
        seed();
        final String before = snapshot();
        final BackupActivity activity = start(fromDrawer());
        activity.findViewById(R.id.btnFullExport).performClick();
        awaitTask("BackupExportWorkerTask");
        assertTrue(onlyBackup().getName().endsWith(".mcbf"));
        assertTrue(crouton(activity, "Backup created"));

        emptyDatabase();
        restoreSelected(activity, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(crouton(activity, "Backup restored"));
        assertEquals(before, snapshot());
    }

    @Test
    public void xmlExportHandedOverByAnotherAppIsRestored() throws Exception {
        seed();
        final String before = snapshot();
        final BackupActivity activity = start(fromDrawer());
        click(customExport(activity, R.id.radioBtnXml, R.id.radioDestLocal, "Films", "Shows"), AlertDialog.BUTTON_POSITIVE);
        awaitTask("BackupExportWorkerTask");
        final File xml = onlyBackup();
        assertTrue(xml.getName().endsWith(".mcbf.xml"));

        emptyDatabase();
        // a file manager or mail app opens the file with the app (VIEW, routed by the manifest)
        final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(xml), "text/xml");
        assertEquals(BackupActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        final BackupActivity opened = start(view);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        awaitTask("BackupImportWorkerTask");
        assertTrue(crouton(opened, "Backup restored"));
        assertEquals(before, snapshot());
    }

    @Test
    public void csvExportOfChosenColumnsIsShared() throws Exception {
        seed();
        final BackupActivity activity = start(fromDrawer());
        final AlertDialog dialog = customExport(activity, R.id.radioBtnCsv, R.id.radioDestShare, "Films");
        final ViewGroup fields = (ViewGroup) dialog.findViewById(R.id.listFieldSelection);
        for (int i = 0; i < fields.getChildCount(); i++) {
            final CheckBox field = (CheckBox) fields.getChildAt(i);
            field.setChecked("Title".equals(field.getText().toString()) || "Year".equals(field.getText().toString()));
        }
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        awaitTask("BackupExportWorkerTask");

        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        final File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(csv.getName().endsWith(".csv"));
        assertEquals(Arrays.asList("\"Paper Harbor\",\"2011\"", "\"Quiet Mile\",\"\""), Files.readAllLines(csv.toPath()));
    }

    @Test
    public void backupFileIsSharedOpenedAndDeleted() throws Exception {
        seed();
        final BackupActivity activity = start(fromDrawer());
        activity.findViewById(R.id.btnFullExport).performClick();
        awaitTask("BackupExportWorkerTask");
        final File backup = onlyBackup();
        final Menu menu = ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu();
        assertFalse(menu.findItem(R.id.action_share_backup).isVisible());
        select(activity, 0);
        for (final int item : new int[] { R.id.action_share_backup, R.id.action_show_external, R.id.action_delete_backup }) {
            assertTrue(menu.findItem(item).isVisible());
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_backup));
        final Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(backup), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_external));
        final Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(backup), open.getData());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_backup));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(backup.exists());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewBackups)).getAdapter().getCount());
    }

    @Test
    public void restorePastTheFreeLimitIsRefused() throws Exception {
        final List<Movie> movies = new ArrayList<Movie>();
        for (int id = 1; id <= 41; id++) {
            movies.add(Movie.Builder.getInstance().withId(id).withTitle("Movie " + id).withFormatId(MediumFormat.DVD.id).create());
        }
        final MovieList films = new MovieList(1, "Films", "movies_backup", 0, movies);
        new ObjectBackupHandler().createBackup(new BackupContainer(
                Collections.<de.belberel.android.moviecollection.db.entities.List>singletonList(films), null, 3));

        final BackupActivity activity = start(fromDrawer());
        restoreSelected(activity, AlertDialog.BUTTON_NEUTRAL);
        final AlertDialog buyApp = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(buyApp.isShowing());
        assertNotNull(buyApp.findViewById(R.id.txtBuyApp));
        assertTrue(crouton(activity, "Backup not restored"));
        assertEquals(40, db.getMovieDao().getMovies(MCContext.loadListEntities().get(0)).size());
    }
}
