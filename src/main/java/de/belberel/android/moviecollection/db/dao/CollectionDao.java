/*
 * Loads and stores movie collections together with their member movies. The timestamp in a
 * collection row is written in whole minutes and turned back into milliseconds on read.
 * loadCollection and persist work on a database the caller holds, and they pass that same database
 * to CollectionMoviesDao for the member rows. load and save wrap them: each locks the shared
 * helper, opens a database and closes it afterwards.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.Collection;
import de.belberel.android.moviecollection.db.tables.CollectionsTable;
import de.belberel.android.moviecollection.db.tables.CollectionsTable.CollectionColumn;

public class CollectionDao {

    /**
     * Each nullable text column is checked with isNull, so an absent value comes through as null.
     * The column indexes must match the order of CollectionsTable.columnNames used in the query.
     */
    private static Collection fromCursor(Cursor cursor) {
        // the timestamp is stored in minutes
        Collection collection = new Collection(
                cursor.getInt(CollectionColumn.COLUMN_ID.index),
                cursor.getLong(CollectionColumn.COLUMN_TS.index) * 60 * 1000,
                cursor.isNull(CollectionColumn.COLUMN_NAME.index) ? null : cursor.getString(CollectionColumn.COLUMN_NAME.index),
                cursor.isNull(CollectionColumn.COLUMN_POSTER_PATH.index) ? null : cursor.getString(CollectionColumn.COLUMN_POSTER_PATH.index),
                cursor.isNull(CollectionColumn.COLUMN_BACKDROP_PATH.index) ? null : cursor.getString(CollectionColumn.COLUMN_BACKDROP_PATH.index)
        );
        return collection;
    }

    private final MovieCollectionOpenHelper dbHelper;

    public CollectionDao(MovieCollectionOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * A null, zero or negative id returns null at once without touching the database.
     */
    public Collection load(Integer id) {
        Collection collection;
        if (id != null && id > 0) {
            synchronized (dbHelper) {
                SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
                try {
                    collection = loadCollection(id, readableDatabase);
                } finally {
                    if (readableDatabase != null && readableDatabase.isOpen()) {
                        readableDatabase.close();
                    }
                }
            }
        } else {
            collection = null;
        }
        return collection;
    }

    /**
     * Returns null when no collection row matches. Otherwise the member movies are read through
     * the same open database and appended to the collection's movie list, so this must run before
     * the caller closes the database.
     */
    public static Collection loadCollection(Integer id, SQLiteDatabase readableDatabase) {
        Cursor cursor = null;
        Collection collection = null;
        try {
            cursor = readableDatabase.query(
                    "collections",
                    CollectionsTable.columnNames,
                    CollectionColumn.COLUMN_ID + " = ?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null
            );

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                collection = fromCursor(cursor);
                collection.getMovies().addAll(CollectionMoviesDao.loadMovies(id, readableDatabase));
                Log.d("CollectionsDAO", "loaded from DB: " + collection);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return collection;
    }

    public static void persist(Collection collection, SQLiteDatabase writeableDatabase) {
        ContentValues values = new ContentValues(CollectionsTable.columnNames.length);
        values.put(CollectionColumn.COLUMN_ID.name, collection.getId());
        values.put(CollectionColumn.COLUMN_NAME.name, collection.getName());
        // The stored timestamp is the time of saving, not a value taken from the collection. For
        // example, 1,700,000,000,000 ms divided by 60,000 floors to 28,333,333 minutes, which
        // reads back as 1,699,999,980,000 ms, so up to just under a minute is lost.
        values.put(CollectionColumn.COLUMN_TS.name, System.currentTimeMillis() / (60 * 1000));
        values.put(CollectionColumn.COLUMN_POSTER_PATH.name, collection.getCover());
        values.put(CollectionColumn.COLUMN_BACKDROP_PATH.name, collection.getBackdrop());

        Log.d("CollectionsDAO", "persist:" + collection);
        writeableDatabase.insertWithOnConflict("collections", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The member rows are rewritten after the collection row, using the same database.
        CollectionMoviesDao.saveMovies(collection, writeableDatabase);
    }

    /**
     * Locks the helper, persists the collection and its movies, and closes the database even if
     * persisting throws.
     */
    public void save(Collection collection) {
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            try {
                persist(collection, database);
            } finally {
                if (database != null && database.isOpen()) {
                    database.close();
                }
            }
        }
    }

}
