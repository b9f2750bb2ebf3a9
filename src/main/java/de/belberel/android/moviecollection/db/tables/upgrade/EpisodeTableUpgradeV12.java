/*
 * Adds the location column to the episodes table through AddColumnUtil, so running it on a table
 * that already has the column only logs a warning.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.tables.EpisodesTable.EpisodeColumn;

public class EpisodeTableUpgradeV12 {

    public static void upgrade(SQLiteDatabase db){
        Log.i("UpdateEpisodeTableF_V12", "upgrade table: [table=episodes]");
        AddColumnUtil.addColumn(db, "episodes", EpisodeColumn.COLUMN_LOCATION);
    }
}
