/*
 * Adds the COLUMN_CUSTOM_NUMBER, COLUMN_TITLE_CUSTOM, COLUMN_RES_FORMATS and COLUMN_LENT_TO
 * columns to every list table of the movie type. The tables are discovered at run time from
 * ListDao.queryAll, because each movie list stores its rows in a table of its own.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.dao.ListDao;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.tables.MoviesTable.MovieColumn;

import java.util.List;

public class MovieTablesUpgradeV8 {

    public static void upgrade(SQLiteDatabase db){
        List<ListEntity> lists = ListDao.queryAll(db);
        for(ListEntity listEntity : lists){
            if(listEntity.getListType() == ListType.MOVIES.getId()){
                Log.i("UpdateMovieTablesFr_V8", "upgrade movie list: [list="+listEntity.getListName()+"] [table="+listEntity.getListTableName()+"]");
                // Each column's name and type are taken from the MovieColumn constant itself, and
                // AddColumnUtil skips a column that already exists.
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_CUSTOM_NUMBER);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_TITLE_CUSTOM);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_RES_FORMATS);
                AddColumnUtil.addColumn(db, listEntity.getListTableName(), MovieColumn.COLUMN_LENT_TO);
            }
        }
    }
}
