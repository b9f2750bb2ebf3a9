/*
 * Writes a backup of movie and series lists plus all tags in the background while a
 * non-cancellable progress dialog is shown, then reports the outcome on the attached backup
 * screen. onPreExecute and attach show the dialog and detach dismisses it, so an activity that
 * replaces a detached one gets its own dialog. doInBackground runs runBackup, which builds a
 * container and hands it to the backup handler, and onPostExecute runs finishBackup. The activity
 * reference held by the base task may be null while detached, and showProgress, runBackup and
 * finishBackup check for that. finishBackup always unregisters the task from the task registry.
 */
package de.belberel.android.moviecollection.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BackupActivity;
import de.belberel.android.moviecollection.backup.BackupHandler;
import de.belberel.android.moviecollection.db.entities.BackupContainer;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.MovieList;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.db.entities.SeriesList;
import de.belberel.android.moviecollection.db.entities.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BackupExportTask extends BaseActivityTask {

    private final BackupHandler backupManager;

    private final File file;

    /**
     * Lists to back up; null means every list in the database.
     */
    private final List<ListEntity> entities;

    private final boolean openAfter;

    /**
     * Replaced by each showProgress call; dismissProgress only closes the latest one.
     */
    private ProgressDialog progressDialog;

    public BackupExportTask(final BackupActivity act, final BackupHandler bm, final File f, final List<ListEntity> entities2, final boolean openAfter) {
        super(act);
        this.backupManager = bm;
        this.file = f;
        this.entities = entities2;
        this.openAfter = openAfter;
    }

    /**
     * Each list is read through the DAO matching its type; series also have every season's
     * episodes loaded and set on the season objects before the list is stored.
     */
    private BackupContainer buildContainer() {
        BackupContainer container;
        List<ListEntity> entities2 = entities;
        if (entities2 == null) {
            entities2 = MCContext.getDatabase().getListDao().getAll();
        }
        List<de.belberel.android.moviecollection.db.entities.List> lists = new ArrayList<de.belberel.android.moviecollection.db.entities.List>();
        for (ListEntity entity : entities2) {
            if (entity.getListType() == ListType.MOVIES.getId()) {
                Log.d("BackupExportWorkerTask", "created backup of movie list:" + entity.getListName());
                List<Movie> movies = MCContext.getDatabase().getMovieDao().getMovies(entity);
                lists.add(new MovieList(entity.getId(), entity.getListName(), entity.getListTableName(), entity.getOrder(), movies));
            } else if (entity.getListType() == ListType.SERIES.getId()) {
                Log.d("BackupExportWorkerTask", "created backup of series list:" + entity.getListName());
                List<Series> seriesOfList = MCContext.getDatabase().getSeriesDao().getAllSeries(entity);
                SeriesList list = new SeriesList(entity.getId(), entity.getListName(), entity.getListTableName(), entity.getOrder(), seriesOfList);
                for (Series series : seriesOfList) {
                    List<Season> allSeason = series.getSeasons();
                    for (Season season : allSeason) {
                        season.setEpisodes(MCContext.getDatabase().getEpisodeDao().loadEpisodes(season.getId()));
                    }
                }
                lists.add(list);
            } else {
                Log.e("BackupExportWorkerTask", "Cannot create backup. Unknown list type.");
            }
        }
        Set<Tag> allTags = MCContext.getDatabase().getTagDao().getAll();
        final List<Tag> tags = new ArrayList<Tag>();
        if (allTags != null) {
            tags.addAll(allTags);
        }
        // An empty tag set is passed as null rather than as an empty list.
        container = new BackupContainer(lists, tags == null || tags.isEmpty() ? null : tags, 3);
        return container;
    }

    private void showProgress() {
        if (activity != null) {
            progressDialog = new ProgressDialog(activity);

            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.dialog_please_wait);
            progressDialog.setMessage((activity.getString(R.string.dialog_msg_backup_running)));
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // Dismissing a dialog whose window is gone throws IllegalArgumentException; the
                // exception is reported to analytics as non-fatal instead of crashing.
                EasyTracker.getInstance((Context) activity).send(
                        MapBuilder.createException(new StandardExceptionParser(activity, null).getDescription(Thread.currentThread().getName(), e),
                                Boolean.FALSE).build());
            }
        }
    }

    /**
     * Without a file the handler's createBackup is used, otherwise backupToFile writes to that
     * file; any exception becomes FALSE, so the result is never null and finishBackup can unbox
     * it.
     */
    protected Boolean runBackup(Object... params) {
        Boolean result;
        Log.d("BackupExportWorkerTask", "startBackupMovieDataTask");
        try {
            final BackupContainer container = buildContainer();
            boolean res = false;
            if (file == null) {
                res = backupManager.createBackup(container);
            } else {
                res = backupManager.backupToFile(file, container);
            }
            // The file is shared only after a successful write, when sharing was requested and an
            // activity is attached.
            if (res && openAfter && activity != null) {
                ((BackupActivity) activity).shareFile(file);
            }
            result = res;
        } catch (final Exception e) {
            Log.e("BackupExportWorkerTask", "Error occurred on write backup", e);
            result = Boolean.FALSE;
        }
        return result;
    }

    @Override
    public void detach() {
        dismissProgress();
        super.detach();
    }

    @Override
    public void attach(Activity activity) {
        // Any activity passed here is cast to BackupActivity, so attaching another type throws
        // ClassCastException.
        attach((BackupActivity) activity);
    }

    public void attach(BackupActivity activity) {
        super.attach(activity);
        showProgress();
    }

    protected void finishBackup(Boolean result) {
        // The base class's post-execute step runs before the dialog is dismissed and the screen is
        // updated.
        super.onPostExecute(result);
        dismissProgress();
        try {
            if (activity != null) {
                // Success reloads the backup list before confirming; either way the buttons are
                // re-enabled.
                if (result) {
                    ((BackupActivity) activity).loadBackups();
                    ((BackupActivity) activity).showCrouton(R.string.toast_backup_successfully, Style.CONFIRM);
                } else {
                    ((BackupActivity) activity).showCrouton(R.string.toast_backup_failed, Style.ALERT);
                }
                ((BackupActivity) activity).setButtonsEnabled(true);
            }
        } finally {
            // The registry key is the same string used for logging; it is removed even if a UI
            // call throws.
            TaskRegistry.getInstance().unregister("BackupExportWorkerTask");
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runBackup(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishBackup((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress();
    }
}
