/*
 * Restores a movie collection from a backup file in the background, choosing the XML or object
 * reader by file suffix, and shows a horizontal progress dialog while it runs. restoreBackup
 * counts the items first, optionally wipes the existing lists, then writes each movie or series
 * list and then the tags through the DAOs, publishing whole-percent progress as it goes. The
 * dialog, the activity reference and the result message are handled on the UI thread via
 * onPreExecute, onProgressUpdate and onPostExecute. attach and detach let the task survive an
 * activity change by dropping and recreating the dialog.
 */
package de.belberel.android.moviecollection.tasks;

import android.app.ProgressDialog;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BackupActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.backup.ObjectBackupHandler;
import de.belberel.android.moviecollection.backup.XmlBackupHandler;
import de.belberel.android.moviecollection.db.dao.ListDao;
import de.belberel.android.moviecollection.db.dao.MovieDao;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.dao.SeriesDAO;
import de.belberel.android.moviecollection.db.dao.TagDao;
import de.belberel.android.moviecollection.db.entities.BackupContainer;
import de.belberel.android.moviecollection.db.entities.List;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.MovieList;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.db.entities.SeriesList;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.util.BuyAppDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The parameters passed to execute are read as a File followed by a Boolean replace flag; the
 * result reports whether the restore succeeded.
 */
public class BackupImportTask extends BaseActivityTask<Object, Boolean, BackupActivity> {

	private final ObjectBackupHandler fileReader;
	private final XmlBackupHandler xmlReader;
	/**
	 * Updated with each percentage that restoreLists publishes.
	 */
	private final AtomicInteger progress = new AtomicInteger(0);

	/**
	 * Created on the UI thread by onPreExecute or attach, and dismissed by detach or on
	 * completion; it is null while no activity is attached.
	 */
	private ProgressDialog progressDialog;

	public BackupImportTask(final BackupActivity activity, final ObjectBackupHandler fileReader,
			final XmlBackupHandler xmlBackupReader) {
		super(activity);
		this.fileReader = fileReader;
		xmlReader = xmlBackupReader;
	}

	/**
	 * Returns the number of restorable entries plus one, which is used as the progress
	 * denominator, so a backup with no lists still divides by 1. For example, lists with 3 movies
	 * and 5 series give 9. For version 1 backups it also rewrites every movie and season format id
	 * through MediumFormat.fromOldId, so it must run before restoreLists saves anything.
	 */
	private int countItems(final BackupContainer backup) {
		int items = 1;

		for (final List next : backup.getLists()) {
			if (next.isMovieList()) {
				items += MovieList.class.cast(next).getMovies().size();
				if (backup.getVersion() == 1) {
					for (final Movie movie : MovieList.class.cast(next).getMovies()) {
						movie.setFormatId(MediumFormat.fromOldId(movie.getFormatId()).id);
					}
				}
			} else {
				items += SeriesList.class.cast(next).getSeries().size();
				if (backup.getVersion() == 1) {
					for (final Series series : SeriesList.class.cast(next).getSeries()) {
						for (final Season season : series.getSeasons()) {
							season.setFormatId(MediumFormat.fromOldId(season.getFormatId()).id);
						}
					}
				}
			}
		}

		return items;
	}

	/**
	 * Does nothing without an attached activity; the dialog cannot be cancelled by the user.
	 */
	private void showProgressDialog(final int val, final int max) {
		if (activity != null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activity.getString(R.string.dialog_msg_importing));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(val);
			progressDialog.setMax(max);
			progressDialog.show();
		}
	}

	/**
	 * Only in replace mode: deletes every stored list entity and then resets the sequence DAO, so
	 * restored entries start from a fresh sequence.
	 */
	private void deleteExistingLists(final boolean replaceItems) {
		if (replaceItems) {
			final ListDao listDao = MCContext.getDatabase().getListDao();

			for (final ListEntity list : listDao.getAll()) {
				Log.d("BackupImportWorkerTask", "delete list [list=" + list.getListName() + "] [table=" + list
						.getListTableName() + "]");
				listDao.delete(list);
			}

			MCContext.getDatabase().getSequenceDao().reset();
		}
	}

	/**
	 * Saves each list entity and then its entries in backup order, stopping at the first failure.
	 * A MovieStoreException opens the buy-app dialog and returns false; any other exception is
	 * logged and returns false; lists already written stay written. An unknown list type is logged
	 * and skipped without failing the import.
	 */
	private boolean restoreLists(final BackupContainer backup, final int items, final boolean replaceItems) {
		// Progress is published only when the integer percentage changes. With 9 items, the 4th
		// saved entry gives 4/9*100 = 44. Because items includes the extra 1, the loop never
		// reaches 100.
		int lastProgressInEbetween = 0;
		int currentItems = 0;

		for (final List list : backup.getLists()) {
			if (list.isMovieList()) {
				final MovieList movieList = MovieList.class.cast(list);
				final ListEntity savedMovieListEntity = new ListEntity(movieList.getId(), movieList.getTable(),
						movieList.getName(), movieList.getOrder(), 0, ListType.MOVIES.getId());
				// The list entity is saved before its entries, because saveMovie is given this
				// entity to decide where each movie goes.
				MCContext.getDatabase().getListDao().save(savedMovieListEntity, true);
				try {
					java.util.List<Movie> movies = movieList.getMovies();
					Log.d("BackupImportWorkerTask", "restore [list=" + movieList.getName() + "] [table=" + movieList
							.getTable() + "] size=" + movies.size());

					if (movies != null && !movies.isEmpty()) {
						final MovieDao moviesDample = MCContext.getDatabase().getMovieDao();
						if (replaceItems) {
							// In replace mode the list's table is emptied first, so the backup's
							// movies are its only contents.
							moviesDample.deleteAllMovies(movieList.getTable());
						}
						for (final Movie movie : movies) {
							// An entry not yet in the list is saved as a new one, so it counts
							// against the free limit.
							if (replaceItems || moviesDample.getMovieById(movie.getId(), savedMovieListEntity) == null) {
								// An id of -1 makes saveMovie store the movie as a new row. In
								// merge mode an existing movie with the same id keeps its id and
								// is overwritten.
								movie.setId(-1);
							}
							moviesDample.saveMovie(movie, savedMovieListEntity);
							currentItems++;
							final int pro = (int) (((double) currentItems / (double) items) * 100);
							if (pro != lastProgressInEbetween) {
								progress.set(pro);
								publishProgress(pro);
								lastProgressInEbetween = pro;
							}
						}
					}
				} catch (final MovieStoreException ex) {
					showStoreError();
					return false;
				} catch (Exception ex) {
					Log.e("BackupImportWorkerTask", "Invalid object", ex);
					return false;
				}
			} else if (list.isSeriesList()) {
				final SeriesList seriesList = SeriesList.class.cast(list);
				final ListEntity savedSeriesListEntity = new ListEntity(seriesList.getId(), seriesList.getTable(),
						seriesList.getName(), seriesList.getOrder(), 0, ListType.SERIES.getId());
				MCContext.getDatabase().getListDao().save(savedSeriesListEntity, true);

				try {
					java.util.List<Series> series = seriesList.getSeries();
					Log.d("BackupImportWorkerTask", "restore [list=" + seriesList.getName() + "] [table=" + seriesList
							.getTable() + "] size=" + series.size());

					if (series != null && !series.isEmpty()) {
						final SeriesDAO seriesDao = MCContext.getDatabase().getSeriesDao();
						if (replaceItems) {
							// Same replace and merge handling as for movies, using getSeries to
							// check whether the id already exists.
							seriesDao.deleteAllSeries(seriesList);
						}
						for (final Series serie : series) {
							if (replaceItems || seriesDao.getSeries(serie.getId(), savedSeriesListEntity) == null) {
								serie.setId(-1);
							}
							seriesDao.saveSeries(serie, savedSeriesListEntity);
							currentItems++;
							final int pro = (int) (((double) currentItems / (double) items) * 100);
							if (pro != lastProgressInEbetween) {
								progress.set(pro);
								publishProgress(pro);
								lastProgressInEbetween = pro;
							}
						}
					}
				} catch (final MovieStoreException ex) {
					showStoreError();
					return false;
				} catch (Exception ex) {
					Log.e("BackupImportWorkerTask", "Invalid object", ex);
					return false;
				}

			} else {
				Log.e("BackupImportWorkerTask", "Cannot restore data. Unknown list type");
			}
		}

		return true;
	}

	/**
	 * Always returns true. Existing tags are deleted in replace mode only when the backup has at
	 * least one tag, so an empty tag list leaves them in place.
	 */
	private boolean restoreTags(final BackupContainer backup, final boolean replaceItems) {
		final java.util.List<Tag> tags = backup.getTags();

		if (tags != null && !tags.isEmpty()) {
			final TagDao tagDao = MCContext.getDatabase().getTagDao();

			if (replaceItems) {
				tagDao.deleteAll();
			}

			for (final Tag tag : tags) {
				tagDao.save(tag);
			}
		}

		return true;
	}

	/**
	 * Returns false for a missing file or any other suffix, or if reading or restoring throws. Any
	 * exception is logged, not rethrown.
	 */
	private boolean restoreBackup(final File backupFile, final boolean replaceItems) {
		try {
			BackupContainer backup = null;
			if (backupFile.exists() && backupFile.getName().endsWith(".mcbf.xml")) {
				backup = xmlReader.readBackup(backupFile);
			} else if (backupFile.exists() && backupFile.getName().endsWith(".mcbf")) {
				backup = fileReader.readBackup(backupFile);
			}

			if (backup != null) {
				final int items = countItems(backup);
				deleteExistingLists(replaceItems);

				boolean rc = restoreLists(backup, items, replaceItems);
				// The non-short-circuit &= still restores tags after a failed list restore; the
				// result is true only if both steps succeed.
				rc &= restoreTags(backup, replaceItems);

				// Reloads the cached list entities after the lists have changed.
				MCContext.loadListEntities();

				return rc;
			}
		} catch (final Exception e) {
			Log.e("BackupImportWorkerTask", "Error occurred on restore backup", e);
		}
		return false;
	}

	/**
	 * Called from restoreLists on the background thread when the store refuses a save.
	 */
	private void showStoreError() {
		final BackupActivity backupActivity = activity;
		if (backupActivity != null) {
			// called from the background thread; a dialog is shown on the UI thread
			backupActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					BuyAppDialog.showBuyAppDialog(backupActivity);
				}
			});
		}
	}

	/**
	 * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached.
	 * That case is reported to analytics as a non-fatal exception instead of crashing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException ex) {
				final EasyTracker easyTracker = EasyTracker.getInstance(activity);
				easyTracker.send(MapBuilder.createException(new StandardExceptionParser(activity, null).getDescription(
					Thread.currentThread().getName(), ex), false).build());
			}
		}
	}

	@Override
	protected Boolean doInBackground(final Object... params) {
		return restoreFromFile(params);
	}

	protected Boolean restoreFromFile(final Object... params) {
		// params[0] must be the backup File and params[1] the Boolean replace flag.
		return restoreBackup((File) params[0], (Boolean) params[1]);
	}

	@Override
	protected void onProgressUpdate(final Integer... values) {
		updateProgress(values);
	}

	protected void updateProgress(final Integer... values) {
		if (progressDialog != null) {
			progressDialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		onImportResult(result);
	}

	/**
	 * Clears the current medium list so views reload from the restored data. The task is
	 * unregistered in finally, so the registry entry is removed even if showing the message
	 * throws.
	 */
	protected void onImportResult(final Boolean result) {
		super.onPostExecute(result);

		CurrentMediumList.clearMediums();
		dismissProgressDialog();

		try {
			if (activity != null) {
				// result is a Boolean that doInBackground never leaves null, because restoreBackup
				// returns a primitive.
				if (result) {
					activity.showCrouton(R.string.toast_backup_restored, de.keyboardsurfer.android.widget.crouton.Style.CONFIRM);
				} else {
					activity.showCrouton(R.string.toast_backup_not_restored, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
				}
			}
		} finally {
			TaskRegistry.getInstance().unregister("BackupImportWorkerTask");
		}
	}

	@Override protected void onPreExecute() {
		super.onPreExecute();
		showProgressDialog(0, 100);
	}

	@Override
	public void detach() {
		// The dialog is dismissed before super.detach clears activity, because the error reporting
		// in dismissProgressDialog uses the activity.
		dismissProgressDialog();
		super.detach();
	}

	@Override
	public void attach(final BackupActivity backupActivity) {
		startImport(backupActivity);
	}

	/**
	 * A re-attached activity gets a fresh dialog that starts at 0 and is then moved forward by the
	 * next published progress value.
	 */
	public void startImport(final BackupActivity backupActivity) {
		super.attach(backupActivity);
		showProgressDialog(0, 100);
	}

}
