/*
 * Reads, writes and deletes rows of the tags table through the shared open helper, and keeps
 * CacheManager's tag entries in step on reads and saves. Each public method locks on the helper
 * object, opens a handle, runs its statement and closes the handle in a finally block, so callers
 * need no setup or teardown order. The lock also serialises these methods across TagDao instances
 * that share one helper.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.db.tables.TagsTable;

import java.util.HashSet;
import java.util.Set;

public class TagDao {

	private final MovieCollectionOpenHelper database;

	public TagDao(final MovieCollectionOpenHelper database) {
		this.database = database;
	}

	/**
	 * Takes the id from column 0 and the name from column 1, so it relies on the query's
	 * projection listing them in that order; each tag read is also put into the cache.
	 */
	private Tag readTag(final Cursor cursor) {
		final Tag tag = new Tag(cursor.getInt(0), cursor.getString(1));
		CacheManager.putTag(tag);
		return tag;
	}

	/**
	 * Returns the row id from insertWithOnConflict, or -1 on failure. A negative id leaves the id
	 * column out so SQLite assigns one, and that row id is then written back into the tag. A
	 * non-negative id is written explicitly, and any row it conflicts with is replaced rather than
	 * the insert failing.
	 */
	public long save(final Tag t) {
		final ContentValues values = new ContentValues(TagsTable.columnNames.length);
		if (t.getId() >= 0) {
			values.put(TagsTable.TagsColumn.COLUMN_ID.columnName, t.getId());
		}
		values.put(TagsTable.TagsColumn.COLUMN_NAME.columnName, t.getName());

		synchronized (this.database) {
			SQLiteDatabase db = null;
			try {
				db = this.database.getWritableDatabase();
				Log.d("TagDAO", "persist Tag[id=" + t.getId() + ", name=" + t.getName() + "]");
				final long rowId = db.insertWithOnConflict("tags", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if ((t.getId() < 0) && (rowId >= 0)) {
					t.setId((int) rowId);
				}
				CacheManager.putTag(t);
				return rowId;
			} finally {
				if ((db != null) && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	/**
	 * Returns every tag row as a new set and fills the cache through readTag. An empty table gives
	 * an empty set, because moveToFirst on no rows leaves isAfterLast true.
	 */
	public Set<Tag> getAll() {
		final Set<Tag> tags = new HashSet<Tag>();
		synchronized (this.database) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = this.database.getReadableDatabase();
				cursor = db.query("tags", TagsTable.columnNames, null, null, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					final Tag tag = readTag(cursor);
					tags.add(tag);
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if ((db != null) && db.isOpen()) {
					db.close();
				}
			}
			return tags;
		}
	}

	/**
	 * Empties the tags table with one raw DELETE statement and leaves CacheManager as it is.
	 */
	public void deleteAll() {
		synchronized (this.database) {
			SQLiteDatabase db = null;
			try {
				db = this.database.getWritableDatabase();
				db.execSQL("DELETE FROM tags;");
			} finally {
				if ((db != null) && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	/**
	 * Matches the row by id alone, bound as a string parameter, and then removes the same object
	 * from the collection that CacheManager.getTags() returns.
	 */
	public void delete(final Tag t) {
		synchronized (this.database) {
			SQLiteDatabase db = null;
			try {
				db = this.database.getWritableDatabase();
				Log.d("TagDAO", "delete Tag[id=" + t.getId() + ", name=" + t.getName() + "]");
				db.delete("tags", TagsTable.TagsColumn.COLUMN_ID.columnName + " = ?", new String[] { t.getId() + "" });
				CacheManager.getTags().remove(t);
			} finally {
				if ((db != null) && db.isOpen()) {
					db.close();
				}
			}
		}
	}
}
