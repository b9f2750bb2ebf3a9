/*
 * Rewrites stored medium format ids from each format's oldId to its id in every movie list table.
 * It loads all lists through ListDao, skips lists that are not of the movie type, and runs one
 * UPDATE per MediumFormat on each remaining list's own table.
 */
package de.belberel.android.moviecollection.db.tables.upgrade;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.dao.ListDao;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.tables.MoviesTable.MovieColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MovieFormatIdsUpgradeV9 {

    public static void upgrade(SQLiteDatabase db){
        List<ListEntity> lists = ListDao.queryAll(db);
        for(ListEntity listEntity : lists){
            if(listEntity.getListType() == ListType.MOVIES.getId()){
                Log.i("UpdateMovieTablesFr_V9", "upgrade movie format ids: [list="+listEntity.getListName()+"] [table="+listEntity.getListTableName()+"]");
                List<MediumFormat> formats = new ArrayList<MediumFormat>(Arrays.asList(MediumFormat.values()));
                // The updates run one after another, so a row rewritten to some id can match a
                // later format's oldId and be rewritten again; reversing the list fixes the order
                // as last-declared format first.
                Collections.reverse(formats);
                for(MediumFormat format : formats) {
                    Log.i("UpdateMovieTablesFr_V9", "update format id "+format.oldId+" -> "+format.id);
                    ContentValues values = new ContentValues();
                    values.put(MovieColumn.COLUMN_FORMAT_ID.name, format.id);
                    // The oldId is concatenated into the where clause, so no selection arguments
                    // are passed; modified is the number of rows changed, and 0 when no row held
                    // that oldId.
                    int modified = db.update(listEntity.getListTableName(), values, MovieColumn.COLUMN_FORMAT_ID.name + " = " + format.oldId, null);
                    Log.d("UpdateMovieTablesFr_V9", "modified " + modified + " entries.");
                }
            }
        }
    }
}
