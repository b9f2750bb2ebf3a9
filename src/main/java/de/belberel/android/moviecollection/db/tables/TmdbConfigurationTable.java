/*
 * Creates tmdb_configuration, a key-value table with config_key as its primary key and a required
 * config_value. The schema is written out as literal SQL, and upgrade only logs because the table
 * needs no migration.
 */
package de.belberel.android.moviecollection.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.TableCreator;

public class TmdbConfigurationTable implements TableCreator {

    @Override
    public void create(SQLiteDatabase sqLiteDatabase) {
        Log.i("TMDBConfigurationTable", "Create database table tmdb_configuration");
        sqLiteDatabase.execSQL("create table tmdb_configuration(config_key text primary key, config_value text not null);");
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i("TMDBConfigurationTable", "Nothing to upgrade in table tmdb_configuration");
    }
}
