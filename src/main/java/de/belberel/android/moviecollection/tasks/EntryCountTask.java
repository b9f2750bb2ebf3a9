/*
 * Counts the movies in each list's table off the UI thread and then shows each count in the text
 * view mapped to that list. doInBackground writes each count onto its ListEntity key and returns
 * the same map, which onPostExecute walks on the UI thread to set the texts.
 */
package de.belberel.android.moviecollection.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.db.dao.MovieDao;
import de.belberel.android.moviecollection.db.entities.ListEntity;

import java.util.Map;

/**
 * Task that counts the entries of each list and shows the counts in the mapped text views.
 * 
 */
public class EntryCountTask extends AsyncTask<Object, Integer, Map<ListEntity, TextView>> {
	private final Map<ListEntity, TextView> entries;

	public EntryCountTask(Map<ListEntity, TextView> entries) {
		this.entries = entries;
	}

	@Override
	protected Map<ListEntity, TextView> doInBackground(Object... params) {
		final SQLiteDatabase database = MCContext.getDatabase().getReadableDatabase();
		// If the readable database is not open, no counts are set, yet the map is still returned
		// and each view shows whatever count its entity already held.
		if (database.isOpen()) {
			Exception exception = null;
			try {
				for (ListEntity listEntity : entries.keySet()) {
					try {
						listEntity.setEntryCount(MovieDao.countMovies(database, listEntity.getListTableName()));
					} catch (Exception ex) {
						// A failing list keeps its earlier count while the loop goes on; only the
						// last exception is kept and reported once, after the database is closed.
						exception = ex;
					}
				}
			} finally {
				if (database != null && database.isOpen()) {
					database.close();
				}
			}
			if (exception != null) {
				Crashlytics.logException(exception);
			}
		}
		return entries;
	}

	@Override
	protected void onPostExecute(Map<ListEntity, TextView> values) {
		super.onPostExecute(values);
		if (!isCancelled()) {
			for (Map.Entry<ListEntity, TextView> entry : values.entrySet()) {
				entry.getValue().setText(String.valueOf(entry.getKey().getEntryCount()));
			}
		}
	}
}
