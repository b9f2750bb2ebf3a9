/*
 * Adds the custom_title column to every series list table. All lists are read through ListDao, and
 * only those whose type equals the series type are changed. The column's name and type come from
 * SeriesColumn.COLUMN_CUSTOM_TITLE, and AddColumnUtil skips a table that already has the column.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.dao.ListDao;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.tables.SeriesTable;

import java.util.List;

public class SeriesCustomTitleUpgradeV13 {

    public static void upgrade(SQLiteDatabase db){
        List<ListEntity> lists = ListDao.queryAll(db);
        for(ListEntity listEntity : lists){
            if(listEntity.getListType() == ListType.SERIES.getId()){
                Log.i("UpdateSeriesTablesF_V13",
                        "upgrade series list: " +
                                "[list="+listEntity.getListTableName()+"] " +
                                "[table="+listEntity.getListTableName()+"] " +
                                "-> add custom_title column");
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), SeriesTable.SeriesColumn.COLUMN_CUSTOM_TITLE);
            }
        }
    }
}
