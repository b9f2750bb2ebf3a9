/*
 * Stores one ratings row per IMDb id in the "ratings" table and reads it back as a Ratings object.
 * The last-update time is kept in whole minutes: saveRatings stamps the current time divided down
 * to minutes, and cursorToRatings multiplies it back to milliseconds. Both public methods lock on
 * the shared open helper and close the database they open before returning. loadRatings also
 * creates the table the first time it finds it missing.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.Ratings;
import de.belberel.android.moviecollection.db.tables.RatingsTable;
import de.belberel.android.moviecollection.db.tables.RatingsTable.RatingsColumn;

/**
 * Each method synchronizes on this helper, so ratings access is serialized with any other code
 * that locks the same helper object.
 */
public class RatingsDAO {

    private final MovieCollectionOpenHelper databaseHelper;

    public RatingsDAO(MovieCollectionOpenHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Builds the object from the row under the cursor, so the caller must have the cursor
     * positioned on a valid row.
     */
    private Ratings cursorToRatings(Cursor cursor) {
        Ratings ratings = new Ratings(
                // id
                cursor.getString(RatingsColumn.COLUMN_IMDB_ID.columnIndex),
                // lastUpdate
                cursor.getLong(RatingsColumn.COLUMN_LAST_UPDATE.columnIndex) * 60 * 1000,
                // imdbRating
                cursor.isNull(RatingsColumn.COLUMN_IMDB_RATING.columnIndex) ? null
                        : cursor.getDouble(RatingsColumn.COLUMN_IMDB_RATING.columnIndex),
                // tomatoRating
                cursor.isNull(RatingsColumn.COLUMN_TOMATOS_RATING.columnIndex) ? null
                        : cursor.getDouble(RatingsColumn.COLUMN_TOMATOS_RATING.columnIndex),
                // metascoreRating
                cursor.isNull(RatingsColumn.COLUMN_METASCORE_RATING.columnIndex) ? null
                        : cursor.getInt(RatingsColumn.COLUMN_METASCORE_RATING.columnIndex),
                // isRotten
                !cursor.isNull(RatingsColumn.COLUMN_TOMATOS_IS_ROTTEN.columnIndex)
                        && cursor.getInt(RatingsColumn.COLUMN_TOMATOS_IS_ROTTEN.columnIndex) == 1 ? true
                        : false);

        return ratings;
    }

    /**
     * Loads ratings from db. This is done synchronous.
     *
     * @param imdbId
     *            The imdbId.
     * @return The loaded ratings from db.
     */
    public Ratings loadRatings(final String imdbId) {
        // Stays null for an empty or null id, for no matching row, and when the table had to be
        // created.
        Ratings ratings = null;

        if (!TextUtils.isEmpty(imdbId)) {
            synchronized (databaseHelper) {
                SQLiteDatabase database = databaseHelper.getReadableDatabase();
                Cursor cursor = null;
                try {
                    try {
                        cursor = database.query("ratings", RatingsTable.columnNames, RatingsColumn.COLUMN_IMDB_ID
                                + " = ?", new String[] { String.valueOf(imdbId) }, null, null, null);
                        // moveToFirst on an empty result leaves the cursor after the last row,
                        // which the isAfterLast check below detects.
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast()) {
                            ratings = cursorToRatings(cursor);
                            Log.d("RatingsDAO", "loaded:" + ratings);
                        }
                    } catch (SQLiteException e) {
                        // create the ratings table if it does not exist yet
                        if (e.getMessage().startsWith("no such table: ratings")) {
                            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
                            // The table is created on a separate writable handle, and this call
                            // still returns null because nothing could have been stored yet.
                            new RatingsTable().create(writableDatabase);
                            writableDatabase.close();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Closing in finally releases the handle even when the query failed.
                    if ((database != null) && database.isOpen()) {
                        database.close();
                    }
                }
            }
        }
        return ratings;
    }

    public void saveRatings(Ratings ratings) {
        final ContentValues values = new ContentValues(RatingsTable.columnNames.length);
        values.put(RatingsColumn.COLUMN_IMDB_ID.columnName, ratings.getImdbId());
        // The time in the ratings object is not used; the row always gets the current time,
        // truncated to whole minutes by integer division, e.g. 90,500 ms gives 1.
        values.put(RatingsColumn.COLUMN_LAST_UPDATE.columnName, Long.valueOf(System.currentTimeMillis() / 60 / 1000));
        values.put(RatingsColumn.COLUMN_IMDB_RATING.columnName, ratings.getImdbRating());
        values.put(RatingsColumn.COLUMN_TOMATOS_RATING.columnName, ratings.getTomatoRating());
        values.put(RatingsColumn.COLUMN_METASCORE_RATING.columnName, ratings.getMetascoreRating());
        // The flag is stored as 1 or 0, which matches what cursorToRatings reads back.
        values.put(RatingsColumn.COLUMN_TOMATOS_IS_ROTTEN.columnName, ratings.isRotten() ? 1 : 0);
        synchronized (databaseHelper) {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            try {
                Log.d("RatingsDAO", "persist " + ratings);
                Log.d("RatingsDAO", "ts " + Math.round(System.currentTimeMillis() / 60 / 1000));
                // CONFLICT_REPLACE makes this an upsert: a row that conflicts on a unique
                // constraint is deleted and replaced with these values.
                writableDatabase.insertWithOnConflict("ratings", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            } finally {
                if ((writableDatabase != null) && writableDatabase.isOpen()) {
                    writableDatabase.close();
                }
            }
        }
    }
}
