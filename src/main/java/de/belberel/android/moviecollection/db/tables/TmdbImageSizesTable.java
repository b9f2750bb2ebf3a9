/*
 * Creates the tmdb_image_width table, where each row pairs an integer image_type with a required
 * width string and an optional integer width. The table has no primary key, and upgrade only logs
 * because no migration exists.
 */
package de.belberel.android.moviecollection.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.TableCreator;

public class TmdbImageSizesTable implements TableCreator {

    @Override
    public void create(SQLiteDatabase sqLiteDatabase) {
        Log.i("TMDBImageSizesTableOpe", "Create database table tmdb_image_width");
        sqLiteDatabase.execSQL("create table tmdb_image_width(image_type integer not null, width_str text not null, width integer);");
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i("TMDBImageSizesTableOpe", "Nothing to upgrade in table tmdb_image_width");
    }
}
