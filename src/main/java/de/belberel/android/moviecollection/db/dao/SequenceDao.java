package de.belberel.android.moviecollection.db.dao;

import android.database.sqlite.SQLiteDatabase;

import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;

/**
 * SQLite's "sqlite_sequence" table, which holds the last id given out by each AUTOINCREMENT table.
 */
public class SequenceDao {

	private final MovieCollectionOpenHelper database;

	public SequenceDao(final MovieCollectionOpenHelper database) {
		this.database = database;
	}

	/**
	 * Forgets every table's last id, so new rows are numbered from 1 again.
	 */
	public void reset() {
		synchronized (this.database) {
			SQLiteDatabase db = null;
			try {
				db = this.database.getWritableDatabase();
				db.delete("sqlite_sequence", null, null);
			} finally {
				if ((db != null) && db.isOpen()) {
					db.close();
				}
			}
		}
	}
}
