/*
 * Remaps medium format ids in the seasons table from each MediumFormat's oldId to its id, then
 * adds the res_id column. Unlike the movie variant, it works on one fixed table, so no list lookup
 * is needed.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.tables.SeasonsTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SeasonsFormatIdsUpgradeV9 {

    public static void upgrade(SQLiteDatabase db){
        Log.i("UpdateSeasonsTableFr_V9", "upgrade seasons format ids");
        List<MediumFormat> formats = new ArrayList<MediumFormat>(Arrays.asList(MediumFormat.values()));
        // Reversed so the updates run last-declared format first. Each update sees rows changed by
        // earlier ones, so this order decides which chains of old and new ids are followed.
        Collections.reverse(formats);
        for(MediumFormat format : formats) {
            Log.i("UpdateSeasonsTableFr_V9", "update format id "+format.oldId+" -> "+format.id);
            ContentValues values = new ContentValues();
            values.put(SeasonsTable.SeasonsColumn.COLUMN_FORMAT_ID.columnName, format.id);
            int modified = db.update("seasons", values, SeasonsTable.SeasonsColumn.COLUMN_FORMAT_ID.columnName + " = " + format.oldId, null);
            Log.d("UpdateSeasonsTableFr_V9", "modified " + modified + " entries.");
        }
        Log.i("UpdateSeasonsTableFr_V9", "upgrade table: [table=seasons]");
        // add extended format column
        Log.i("UpdateSeasonsTableFr_V9", "add extended format column");
        // This is a plain ALTER TABLE rather than AddColumnUtil, so if res_id already exists the
        // SQLiteException propagates to the caller.
        db.execSQL("ALTER TABLE seasons ADD COLUMN " + SeasonsTable.SeasonsColumn.COLUMN_RES_FORMATS.columnName + " integer;");
    }
}
