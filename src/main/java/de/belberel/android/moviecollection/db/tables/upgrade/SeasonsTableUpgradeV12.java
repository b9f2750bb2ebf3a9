/*
 * Adds the location column to the seasons table through AddColumnUtil, which logs a warning and
 * skips the column if it already exists.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.tables.SeasonsTable.SeasonsColumn;

public class SeasonsTableUpgradeV12 {

    public static void upgrade(SQLiteDatabase db){
        Log.i("UpdateSeasonsTableF_V12", "upgrade table: [table=seasons]");
        AddColumnUtil.addColumn(db, "seasons", SeasonsColumn.COLUMN_LOCATION);
    }
}
