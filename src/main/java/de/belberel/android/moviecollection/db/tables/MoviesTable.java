/*
 * Holds the column layout shared by every movie list table and builds its SQL from MovieColumn.
 * Movie tables have no fixed name, so both statements are templates with %s in place of the table
 * name. createTableSql fills in the create template, and the public insertSql is left for callers
 * to format. Two static blocks build the create template and an insert over all columns with one ?
 * per column. Unlike the other table classes it is not a TableCreator; ListsTable calls
 * createTableSql for each default movie list whose table is missing.
 */
package de.belberel.android.moviecollection.db.tables;

import de.belberel.android.moviecollection.util.FormatUtil;

public class MoviesTable {

    public static final String[] columnNames = FormatUtil.enumNames(MovieColumn.class);

    private static final String createTemplate;
    // insert statement over all columns; %s takes the table name
    public static final String insertSql;

    static {

        // The template later goes through String.format, so no column name or definition may
        // contain '%'.
        final StringBuilder builder = new StringBuilder("CREATE TABLE %s ").append("(");
        int i = 0;
        for (final MovieColumn column : MovieColumn.values()) {
            builder.append(column.name).append(" ").append(column.definition);
            if (i++ < MovieColumn.values().length - 1) {
                builder.append(", ");
            }
        }
        builder.append(");");
        createTemplate = builder.toString();
    }

    static {
        // Example with three columns: INSERT INTO %s (_id, title, ts) VALUES(?,?,?). The real
        // statement lists all 33 columns in enum order, so bind arguments must follow that order.
        final StringBuilder insertSqlBuilder = new StringBuilder("INSERT INTO %s (");
        int i = 0;
        for (final MovieColumn column : MovieColumn.values()) {
            insertSqlBuilder.append(column.name);
            if (i++ < MovieColumn.values().length - 1) {
                insertSqlBuilder.append(", ");
            }
        }
        insertSqlBuilder.append(") VALUES(");
        // One placeholder per column keeps the VALUES list the same length as the column list.
        appendPlaceholders(insertSqlBuilder, MovieColumn.values().length);
        insertSqlBuilder.append(")");
        insertSql = insertSqlBuilder.toString();
    }

    /**
     * Example: createTableSql("list_1000") gives CREATE TABLE list_1000 (_id integer primary key
     * autoincrement, title text not null, ...). The name is inserted unquoted, so it must be a
     * plain SQL identifier.
     */
    public static String createTableSql(final String name) {
        return String.format(createTemplate, name);
    }

    /**
     * Writes count placeholders with a comma between them and none after the last: a count of 3
     * writes ?,?,? and a count of 0 writes nothing.
     */
    private static void appendPlaceholders(final StringBuilder insertSqlBuilder, final int count) {
        for (int i = 0; i < count; i++) {
            if (i < count - 1) {
                insertSqlBuilder.append("?,");
            } else {
                insertSqlBuilder.append("?");
            }
        }
    }

    public enum MovieColumn implements ColumnDefinition {

        COLUMN_ID("_id", 0, "integer primary key autoincrement"),
        COLUMN_TITLE("title", 1, "text not null"),
        /**
         * The constant's SQL column is named ts, so queries must use "ts" and not a name built
         * from the constant.
         */
        COLUMN_RELOAD_DATE("ts", 2, "integer"),
        COLUMN_YEAR("year", 3, "integer"),
        COLUMN_GENRE("genre", 4, "text"),
        COLUMN_DESCRIPTION("description", 5, "text"),
        COLUMN_DURATION("duration", 6, "integer"),
        COLUMN_DIRECTOR("director", 7, "text"),
        COLUMN_ACTORS("actors", 8, "text"),
        COLUMN_PRODUCER("producer", 9, "text"),
        COLUMN_POSTER_PATH("poster_path", 10, "text"),
        COLUMN_BACKDROP_PATH("backdrop_path", 11, "text"),
        COLUMN_FORMAT_ID("format_id", 12, "integer"),
        COLUMN_NOTE("note", 13, "text"),
        COLUMN_RATING("rating", 14, "real"),
        COLUMN_LAST_VIEWED("last_viewed", 15, "text"),
        COLUMN_TMDB_ID("tmdb_id", 16, "integer"),
        COLUMN_IMDB_ID("imdb_id", 17, "text"),
        COLUMN_BARCODE("barcode", 18, "text"),
        COLUMN_TRAILER_URL("trailer_url", 19, "text"),
        COLUMN_CUSTOM_NUMBER("custom_number", 20, "integer"),
        COLUMN_TITLE_CUSTOM("custom_title", 21, "text"),
        COLUMN_RES_FORMATS("res_id", 22, "integer"),
        COLUMN_LENT_TO("lent_to", 23, "text"),
        COLUMN_PRODUCTION("production", 24, "text"),
        COLUMN_COMPANIES("companies", 25, "text"),
        COLUMN_CERTIFICATION("certification", 26, "text"),
        COLUMN_HOMEPAGE("homepage", 27, "text"),
        COLUMN_BUDGET("budget", 28, "integer"),
        COLUMN_REVENUE("revenue", 29, "integer"),
        COLUMN_LOCATION("location", 30, "text"),
        COLUMN_COLLECTION_ID("collection_id", 31, "integer"),
        COLUMN_TAGS("tags", 32, "text");

        public final String name;
        /**
         * Runs 0 to 32 in declaration order, so it is both the column's position in the table and
         * its slot in insertSql.
         */
        public final int index;
        public final String definition;

        private MovieColumn(final String name, final int index, final String definition) {
            this.name = name;
            this.index = index;
            this.definition = definition;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDefinition() {
            return definition;
        }

        /**
         * Returns the SQL column name, so constants can be concatenated into queries.
         */
        @Override
        public String toString() {
            return name;
        }
    }

}
