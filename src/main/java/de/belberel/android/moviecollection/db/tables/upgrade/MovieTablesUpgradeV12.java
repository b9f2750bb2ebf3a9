/*
 * Adds the budget, revenue, location, collection id, tags and reload date columns to each movie
 * list table. The tables are found by querying all lists through ListDao and keeping those whose
 * type is the movie type.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.dao.ListDao;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.tables.MoviesTable.MovieColumn;

import java.util.List;

public class MovieTablesUpgradeV12 {

    public static void upgrade(SQLiteDatabase db){
        List<ListEntity> lists = ListDao.queryAll(db);
        for(ListEntity listEntity : lists){
            if(listEntity.getListType() == ListType.MOVIES.getId()){
                Log.i("UpdateMovieTablesF_V12", "upgrade movie list: [list="+listEntity.getListName()+"] [table="+listEntity.getListTableName()+"]");
                // Each add goes through AddColumnUtil, so a column that is already present is
                // skipped with a warning and the remaining ones are still added; any other SQL
                // error stops the loop.
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_BUDGET);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_REVENUE);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_LOCATION);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_COLLECTION_ID);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_TAGS);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_RELOAD_DATE);
            }
        }
    }
}
