/*
 * Defines the actors table through the ActorColumn enum and creates it. A static block joins every
 * column's name and definition into one CREATE TABLE statement, so adding an enum constant adds a
 * column to newly created tables. upgrade creates the whole table, but only for databases at
 * version 10 or below.
 */
package de.belberel.android.moviecollection.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.TableCreator;
import de.belberel.android.moviecollection.util.FormatUtil;

public class ActorsTable implements TableCreator {

    public static final String[] columnNames = FormatUtil.enumNames(ActorColumn.class);

    private static final String createSql;

    static {
        final StringBuilder builder = new StringBuilder("CREATE TABLE ").append("actors").append(" (");
        // The counter adds ", " after every column but the last, giving CREATE TABLE actors
        // (tmdb_id integer primary key not null, name text not null, ..., imdb_id text);
        int i = 0;
        for (final ActorColumn column : ActorColumn.values()) {
            builder.append(column.name).append(" ").append(column.definition);
            if (i++ < ActorColumn.values().length - 1) {
                builder.append(", ");
            }
        }
        builder.append(");");
        createSql = builder.toString();
    }

    @Override
    public void create(final SQLiteDatabase db) {
        Log.i("ActorsOpenHelper", "Create database table actors");
        db.execSQL(createSql);
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // At version 11 or later the table already exists, and the statement has no IF NOT EXISTS,
        // so running it again would fail. Columns added to the enum later do not reach existing
        // tables through this step.
        if (oldVersion <= 10) {
            create(db);
        }
    }


    public static enum ActorColumn {

        COLUMN_TMDB_ID("tmdb_id", 0, "integer primary key not null"),
        COLUMN_NAME("name", 1, "text not null"),
        COLUMN_IMAGE("image", 2, "text"),
        COLUMN_BIRTHDAY("birthday", 3, "integer"),
        COLUMN_BIRTH_PLACE("birth_place", 4, "text"),
        COLUMN_DEATHDAY("deathday", 5, "integer"),
        COLUMN_BIOGRAPHY("biography", 6, "text"),
        COLUMN_IMDB_ID("imdb_id", 7, "text");

        public final String name;
        /**
         * Matches the declaration order, 0 to 7, so it is also the column's position in the
         * created table.
         */
        public final int index;
        public final String definition;

        private ActorColumn(final String name, final int index, final String definition) {
            this.name = name;
            this.index = index;
            this.definition = definition;
        }

        /**
         * Returns the SQL column name, so a constant can be concatenated straight into SQL text.
         */
        @Override
        public String toString() {
            return name;
        }
    }

}
