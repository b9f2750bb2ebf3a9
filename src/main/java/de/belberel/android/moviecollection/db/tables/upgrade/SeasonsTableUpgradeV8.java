/*
 * Adds the lent_to column as text to the seasons table with a direct ALTER TABLE, so a column that
 * already exists raises an uncaught SQLiteException.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.tables.SeasonsTable.SeasonsColumn;

public class SeasonsTableUpgradeV8 {
    public static void upgrade(SQLiteDatabase db){
        Log.i("UpdateSeasonTableFro_V8", "upgrade table: [table=seasons]");
        // add lent_to column
        Log.i("UpdateSeasonTableFro_V8", "add lent_to column");
        db.execSQL("ALTER TABLE seasons ADD COLUMN " + SeasonsColumn.COLUMN_LENT_TO.columnName + " text;");
    }
}
