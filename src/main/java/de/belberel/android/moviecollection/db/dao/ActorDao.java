/*
 * Maps rows of the actors table to Actor objects and back, keyed by the TMDB id. The static
 * loadActor and persist work on a database the caller already holds, so other code can use them
 * inside its own database work. The instance method save gets its own writable database from the
 * shared helper, locks on that helper while it writes, and closes the database when done.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.Actor;
import de.belberel.android.moviecollection.db.tables.ActorsTable;
import de.belberel.android.moviecollection.db.tables.ActorsTable.ActorColumn;
import de.belberel.android.moviecollection.util.Threshold;

public class ActorDao {
    private final MovieCollectionOpenHelper dbHelper;

    public ActorDao(MovieCollectionOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the one actor whose TMDB id matches, or null when no row matches. The cursor is
     * closed in every case, while the database stays open for the caller.
     */
    public static Actor loadActor(int tmdbId, SQLiteDatabase readableDatabase) {
        Actor actor = null;
        Cursor cursor;

        cursor = readableDatabase.query(
                "actors",
                ActorsTable.columnNames,
                ActorColumn.COLUMN_TMDB_ID + " = ?",
                new String[]{String.valueOf(tmdbId)},
                null,
                null,
                null
        );

        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                actor = fromCursor(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return actor;
    }

    /**
     * Reads the current cursor row by fixed column index, so the query must select
     * ActorsTable.columnNames in that order. A null birthday or deathday column stays null instead
     * of becoming 0.
     */
    private static Actor fromCursor(Cursor cursor) {
        return new Actor(
                cursor.getInt(ActorColumn.COLUMN_TMDB_ID.index),
                cursor.getString(ActorColumn.COLUMN_NAME.index),
                cursor.getString(ActorColumn.COLUMN_IMAGE.index),
                cursor.isNull(ActorColumn.COLUMN_BIRTHDAY.index) ? null : cursor.getLong(ActorColumn.COLUMN_BIRTHDAY.index),
                cursor.isNull(ActorColumn.COLUMN_DEATHDAY.index) ? null : cursor.getLong(ActorColumn.COLUMN_DEATHDAY.index),
                cursor.getString(ActorColumn.COLUMN_BIRTH_PLACE.index),
                cursor.getString(ActorColumn.COLUMN_BIOGRAPHY.index),
                cursor.getString(ActorColumn.COLUMN_IMDB_ID.index),
                null);
    }

    /**
     * Writes every actor column and inserts with CONFLICT_REPLACE. A row that clashes on a unique
     * or primary key is deleted and replaced by this one instead of making the insert fail.
     */
    public static void persist(Actor actor, SQLiteDatabase writeableDatabase) {
        ContentValues values = new ContentValues(ActorsTable.columnNames.length);
        values.put(ActorColumn.COLUMN_TMDB_ID.name, actor.getId());
        values.put(ActorColumn.COLUMN_NAME.name, actor.getName());
        values.put(ActorColumn.COLUMN_IMAGE.name, actor.getProfilePath());
        values.put(ActorColumn.COLUMN_BIRTHDAY.name, actor.getBirthDay());
        values.put(ActorColumn.COLUMN_BIRTH_PLACE.name, actor.getBirthPlace());
        values.put(ActorColumn.COLUMN_DEATHDAY.name, actor.getDeathDay());
        values.put(ActorColumn.COLUMN_BIOGRAPHY.name, actor.getBiography());
        values.put(ActorColumn.COLUMN_IMDB_ID.name, actor.getImdbId());

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.d("ActorDAO", "persist: " + actor);
        }

        writeableDatabase.insertWithOnConflict("actors", null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Holding the helper's monitor keeps this open, write and close sequence from overlapping with
     * other code that locks the same helper. The finally block closes the database even when
     * persist throws.
     */
    public void save(Actor actor) {
        synchronized (dbHelper) {
            SQLiteDatabase miscDatabase = dbHelper.getWritableDatabase();
            try {
                persist(actor, miscDatabase);
            } finally {
                if (miscDatabase != null && miscDatabase.isOpen()) {
                    miscDatabase.close();
                }
            }
        }
    }
}
