/*
 * Defines the ratings table, keyed by imdb_id, and creates it through the TableCreator hooks. A
 * static block turns the RatingsColumn constants, in declaration order, into one CREATE TABLE
 * statement, and create runs that statement. upgrade reuses create for databases older than
 * version 12, so the table's schema is kept only in the enum.
 */
package de.belberel.android.moviecollection.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.TableCreator;
import de.belberel.android.moviecollection.util.FormatUtil;

public class RatingsTable implements TableCreator {

    public static final String[] columnNames;
    private static final String createSql;

    static {
        columnNames = FormatUtil.enumNames(RatingsTable.RatingsColumn.class);

        StringBuilder builder = new StringBuilder("CREATE TABLE ");
        builder.append("ratings");
        builder.append(" (");
        // The counter puts ", " after every column but the last: with six columns, i runs from 0
        // to 5, and the comma is skipped only when i is 5.
        int i = 0;
        for (RatingsTable.RatingsColumn column : RatingsTable.RatingsColumn.values()) {
            builder.append(column.columnName)
                    .append(" ")
                    .append(column.columnType)
                    .append(i++ < RatingsTable.RatingsColumn.values().length - 1 ? ", " : "");
        }
        builder.append(");");
        createSql = builder.toString();
    }

    @Override
    public void create(SQLiteDatabase sqLiteDatabase) {
        Log.i("RatingsOpenHelper", "Create database table ratings");
        sqLiteDatabase.execSQL(createSql);
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A database at version 11 or lower has no ratings table yet, so the full current schema
        // is created; later versions are left untouched.
        if (oldVersion <= 11) {
            create(sqLiteDatabase);
        }
    }

    // column descriptions
    public enum RatingsColumn {

        /**
         * columnIndex follows declaration order, which is also the order in which the columns
         * appear in the create statement.
         */
        COLUMN_IMDB_ID("imdb_id", 0, "text primary key not null"),
        COLUMN_LAST_UPDATE("ts", 1, "integer not null"),
        COLUMN_IMDB_RATING("rating_imdb", 2, "real"),
        COLUMN_TOMATOS_RATING("rating_tomatos", 3, "real"),
        COLUMN_METASCORE_RATING("rating_metascore", 4, "integer"),
        COLUMN_TOMATOS_IS_ROTTEN("tomatos_rotten", 5, "integer");

        public final String columnName;
        public final int columnIndex;
        public final String columnType;

        RatingsColumn(String columnName, int columnIndex, String columnType){
            this.columnName = columnName;
            this.columnIndex = columnIndex;
            this.columnType = columnType;
        }

        /**
         * Returns a string representation of the object.
         *
         * @return a string representation of the object.
         */
        @Override
        public String toString() {
            return columnName;
        }
    }
}
