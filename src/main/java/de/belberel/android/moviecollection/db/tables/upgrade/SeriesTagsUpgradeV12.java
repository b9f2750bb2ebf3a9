/*
 * Adds the tags column to each series list table, picking the tables from ListDao.queryAll by
 * series list type. The column is added through AddColumnUtil, so running the step again leaves
 * existing columns alone and only logs a warning.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.dao.ListDao;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.tables.SeriesTable;

import java.util.List;

public class SeriesTagsUpgradeV12 {

    public static void upgrade(SQLiteDatabase db){
        List<ListEntity> lists = ListDao.queryAll(db);
        for(ListEntity listEntity : lists){
            if(listEntity.getListType() == ListType.SERIES.getId()){
                Log.i("UpdateSeriesTablesF_V12",
                        "upgrade series list: " +
                        "[list="+listEntity.getListTableName()+"] " +
                        "[table="+listEntity.getListTableName()+"] " +
                        "-> add TAGS column.");
                // The name and type come from SeriesColumn.COLUMN_TAGS, so the column is defined
                // as text.
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), SeriesTable.SeriesColumn.COLUMN_TAGS);
            }
        }
    }
}
