/*
 * Describes the schema shared by series list tables; each list has its own table, whose name is
 * only known at run time. The static block renders the SeriesColumn constants into a CREATE TABLE
 * template with a %s slot for that name, and formatCreateSql fills in the slot. Unlike the other
 * table classes, it has no create or upgrade hooks. SeriesColumn implements ColumnDefinition so
 * that upgrade steps can add single columns to existing series tables.
 */
package de.belberel.android.moviecollection.db.tables;

import de.belberel.android.moviecollection.util.FormatUtil;

public class SeriesTable {

    public static final String[] columnNames;
    private static final String createSql;

    static {
        columnNames = FormatUtil.enumNames(SeriesColumn.class);

        // The %s is left in place for String.format to fill later, so no column definition may
        // contain a percent sign.
        StringBuilder builder = new StringBuilder("CREATE TABLE %s ");
        builder.append("(");
        int i = 0;
        for (SeriesColumn column : SeriesColumn.values()) {
            builder.append(column.columnName)
                    .append(" ")
                    .append(column.columnType)
                    .append(i++ < SeriesColumn.values().length - 1 ? ", " : "");
        }
        builder.append(");");
        createSql = builder.toString();
    }

    /**
     * For example, formatCreateSql("s1") gives "CREATE TABLE s1 (_id integer primary key
     * autoincrement, tmdb_id integer, ... custom_title text);".
     */
    public static String formatCreateSql(String tableName){
        return String.format(createSql, tableName);
    }

    // column descriptions
    public enum SeriesColumn implements ColumnDefinition {

        COLUMN_ID("_id", 0, "integer primary key autoincrement"),
        COLUMN_TMDB_ID("tmdb_id", 1, "integer"),
        COLUMN_IMDB_ID("imdb_id", 2, "text"),
        COLUMN_NAME("name", 3, "text not null"),
        COLUMN_GENRE("genre", 4, "text"),
        COLUMN_OVERVIEW("overview", 5, "text"),
        COLUMN_HOMEPAGE("homepage", 6, "text"),
        COLUMN_POSTER_PATH("poster_path", 7, "text"),
        COLUMN_BACKDROP_PATH("backdrop_path", 8, "text"),
        COLUMN_SEASONS_COUNT("season_count", 9, "integer"),
        COLUMN_RATING("rating", 10, "real"),
        COLUMN_CREATED_BY("created_by", 11, "text"),
        COLUMN_NETWORKS("networks", 12, "text"),
        COLUMN_EPISODE_RUNTIME("episode_runtime", 13, "text"),
        /**
         * The constant is COLUMN_NOTES, but the stored column name is note.
         */
        COLUMN_NOTES("note", 14, "text"),
        COLUMN_ORIGIN_COUNTRIES("countries", 15, "text"),
        COLUMN_TAGS("tags", 16, "text"),
        /**
         * COLUMN_CUSTOM_TITLE is the last constant, so it is the only column written without a
         * trailing ", ".
         */
        COLUMN_CUSTOM_TITLE("custom_title", 17, "text");

        public final String columnName;
        public final int columnIndex;
        public final String columnType;

        SeriesColumn(String columnName, int columnIndex, String columnType) {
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
