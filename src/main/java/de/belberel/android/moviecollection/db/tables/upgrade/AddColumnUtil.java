/*
 * Adds one column to a named table with ALTER TABLE, taking the column's name and type from a
 * ColumnDefinition.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import de.belberel.android.moviecollection.db.tables.ColumnDefinition;

public class AddColumnUtil {

    public static void addColumn(SQLiteDatabase db, String tableName, ColumnDefinition column) {
        try {
            Log.i("AddColumnUtil", "add " + column.getName() + " column");
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column.getName() + " " + column.getDefinition() + ";");
        } catch (SQLiteException e) {
            // A duplicate column error means the column is already there, so the call is treated
            // as done and upgrades can be rerun; any other SQLite error is rethrown.
            if (!e.getMessage().startsWith("duplicate column name")) {
                throw e;
            }
            Log.w("AddColumnUtil", "column " + column.getName() + " exists already. Ignore error");
        }
    }
}
