/*
 * Adds the production, companies, certification and homepage columns to every movie list table.
 * Each list has its own table, so the lists are read through ListDao and only those of the movie
 * type are altered; if there are no lists, nothing changes.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.dao.ListDao;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.tables.MoviesTable.MovieColumn;

import java.util.List;

public class MovieTablesUpgradeV10 {

    public static void upgrade(SQLiteDatabase db){
        List<ListEntity> lists = ListDao.queryAll(db);
        for(ListEntity listEntity : lists){
            if(listEntity.getListType() == ListType.MOVIES.getId()){
                Log.i("UpdateMovieTables_V10", "upgrade movie list: [list="+listEntity.getListName()+"] [table="+listEntity.getListTableName()+"]");
                // AddColumnUtil ignores columns that already exist, so a table that received only
                // some of these columns still gets the rest.
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_PRODUCTION);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_COMPANIES);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_CERTIFICATION);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_HOMEPAGE);
            }
        }
    }
}
