/*
 * Owns the single seasons table: it builds the table's CREATE TABLE statement from SeasonsColumn
 * and brings older databases up to date. create runs the prebuilt statement. upgrade chains
 * version-specific steps from the upgrade package, each guarded by the old version, so a database
 * moves forward through every step it missed, in order. SeasonsColumn also implements
 * ColumnDefinition, which lets AddColumnUtil add single columns by name and type.
 */
package de.belberel.android.moviecollection.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.TableCreator;
import de.belberel.android.moviecollection.db.tables.upgrade.SeasonsFormatIdsUpgradeV9;
import de.belberel.android.moviecollection.db.tables.upgrade.SeasonsTableUpgradeV12;
import de.belberel.android.moviecollection.db.tables.upgrade.SeasonsTableUpgradeV8;
import de.belberel.android.moviecollection.util.FormatUtil;

public class SeasonsTable implements TableCreator {

    public static final String[] columnNames;
    private static final String createSql;

    static {
        columnNames = FormatUtil.enumNames(SeasonsColumn.class);

        StringBuilder builder = new StringBuilder("CREATE TABLE ");
        builder.append("seasons");
        builder.append(" (");
        // Uses the same separator rule as the other tables: ", " follows each column except the
        // seventeenth and last (i == 16).
        int i = 0;
        for (SeasonsColumn column : SeasonsColumn.values()) {
            builder.append(column.columnName)
                    .append(" ")
                    .append(column.columnType)
                    .append(i++ < SeasonsColumn.values().length - 1 ? ", " : "");
        }
        builder.append(");");
        createSql = builder.toString();
    }

    @Override
    public void create(SQLiteDatabase sqLiteDatabase) {
        Log.i("SeasonsTableOpenHelper", "Create database table seasons");
        sqLiteDatabase.execSQL(createSql);
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Version 7 already has the table, so only the lent_to column is added; versions 6 and
        // below get the whole table from the current schema instead.
        if (oldVersion == 7) {
            SeasonsTableUpgradeV8.upgrade(sqLiteDatabase);
        } else if (oldVersion <= 6) {
            create(sqLiteDatabase);
        }
        // These checks are not else-branches, so they stack. From version 7 the order is lent_to,
        // then the format id remap plus res_id, then location. From version 9 or 10 only location
        // is added, and from 12 on nothing runs.
        if (oldVersion <= 8) {
            SeasonsFormatIdsUpgradeV9.upgrade(sqLiteDatabase);
        }
        if(oldVersion <= 11){
            SeasonsTableUpgradeV12.upgrade(sqLiteDatabase);
        }
    }

    // column descriptions
    public enum SeasonsColumn implements ColumnDefinition {

        /**
         * Each constant's columnIndex equals its position in the generated create statement,
         * starting with the autoincrement _id key at 0.
         */
        COLUMN_ID("_id", 0, "integer primary key autoincrement"),
        COLUMN_SERIES_ID("series_id", 1, "integer not null"),
        COLUMN_LIST_ID("list_id", 2, "integer not null"),
        COLUMN_TMDB_ID("tmdb_id", 3, "integer"),
        COLUMN_IMDB_ID("imdb_id", 4, "text"),
        COLUMN_FORMAT_ID("format_id", 5, "integer"),
        COLUMN_RES_FORMATS("res_id", 6, "integer"),
        COLUMN_SEASON_NUMBER("season_number", 7, "integer"),
        COLUMN_SEASON_NAME("season_name", 8, "text"),
        COLUMN_OVERVIEW("overview", 9, "text"),
        COLUMN_POSTER_PATH("poster_path", 10, "text"),
        COLUMN_SEASONS_COUNT("season_count", 11, "integer"),
        COLUMN_AIR_DATE("air_date", 12, "text"),
        COLUMN_CUSTOM_NUMBER("custom_number", 13, "integer"),
        COLUMN_NOTE("note", 14, "text"),
        COLUMN_LENT_TO("lent_to", 15, "text"),
        COLUMN_LOCATION("location", 16, "text");

        public final String columnName;
        public final int columnIndex;
        public final String columnType;

        SeasonsColumn(String columnName, int columnIndex, String columnType){
            this.columnName = columnName;
            this.columnIndex = columnIndex;
            this.columnType = columnType;
        }

        @Override
        public String getName() {
            return columnName;
        }

        @Override
        public String getDefinition() {
            return columnType;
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
