/*
 * Contract for one table's setup: create builds it fresh, and upgrade migrates it from oldVersion.
 */
package de.belberel.android.moviecollection.db;

import android.database.sqlite.SQLiteDatabase;

public interface TableCreator {

    void create(SQLiteDatabase db);

    void upgrade(SQLiteDatabase db, int oldVersion, int newVersion);

}
