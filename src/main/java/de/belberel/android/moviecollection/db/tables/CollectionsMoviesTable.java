/*
 * Defines and creates the collections_movies table. Each row pairs a collection id with a movie
 * TMDB id and carries the movie's title, poster and release date. A static block builds one CREATE
 * TABLE statement from every CollectionsMoviesColumn constant in order. upgrade creates the table
 * only for databases at version 11 or below, because newer ones already have it.
 */
package de.belberel.android.moviecollection.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.TableCreator;
import de.belberel.android.moviecollection.util.FormatUtil;

public class CollectionsMoviesTable implements TableCreator {

    public static final String[] columnNames = FormatUtil.enumNames(CollectionsMoviesColumn.class);

    private static final String createSql;

    static {
        final StringBuilder builder = new StringBuilder("CREATE TABLE ").append("collections_movies")
                .append(" (");
        // The counter puts ", " between columns but not after the last, giving CREATE TABLE
        // collections_movies (_id integer primary key not null, collection_id integer, ...,
        // release_date integer);
        int i = 0;
        for (final CollectionsMoviesColumn column : CollectionsMoviesColumn.values()) {
            builder.append(column.name).append(" ").append(column.definition);
            if (i++ < CollectionsMoviesColumn.values().length - 1) {
                builder.append(", ");
            }
        }
        builder.append(");");
        createSql = builder.toString();
    }

    @Override
    public void create(final SQLiteDatabase db) {
        Log.i("CollectionsMoviesOpenH", "Create database table collections_movies");
        db.execSQL(createSql);
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // A database at version 11 or below has no such table yet; running the create at a later
        // version would fail, since the statement has no IF NOT EXISTS.
        if (oldVersion <= 11) {
            create(db);
        }
    }


    public static enum CollectionsMoviesColumn {
        COLUMN_ID("_id", 0, "integer primary key not null"),
        COLUMN_COLLECTION_ID("collection_id", 1, "integer"),
        COLUMN_MOVIE_TMDB_ID("movie_tmdb_id", 2, "integer"),
        COLUMN_TITLE("title", 3, "text"),
        COLUMN_POSTER_PATH("poster", 4, "text"),
        COLUMN_RELEASE_DATE("release_date", 5, "integer");

        public final String name;
        /**
         * Runs 0 to 5 in declaration order, matching each column's position in the created table.
         */
        public final int index;
        public final String definition;

        private CollectionsMoviesColumn(final String name, final int index, final String definition) {
            this.name = name;
            this.index = index;
            this.definition = definition;
        }

        /**
         * Returns the SQL column name, so the constant can be used directly in SQL text.
         */
        @Override
        public String toString() {
            return name;
        }
    }

}
