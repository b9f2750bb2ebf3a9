/*
 * Defines and creates the collections table from the CollectionColumn enum. A static block joins
 * every column's name and definition into one CREATE TABLE statement. create runs it, and upgrade
 * runs create only for databases at version 11 or below, where the table does not exist yet.
 */
package de.belberel.android.moviecollection.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.TableCreator;
import de.belberel.android.moviecollection.util.FormatUtil;

public class CollectionsTable implements TableCreator {

    public static final String[] columnNames = FormatUtil.enumNames(CollectionColumn.class);

    private static final String createSql;

    static {
        final StringBuilder builder = new StringBuilder("CREATE TABLE ").append("collections").append(" (");
        // ", " goes after every column except the last, giving CREATE TABLE collections (_id
        // integer primary key not null, ts integer not null, ..., backdrop text);
        int i = 0;
        for (final CollectionColumn column : CollectionColumn.values()) {
            builder.append(column.name).append(" ").append(column.definition);
            if (i++ < CollectionColumn.values().length - 1) {
                builder.append(", ");
            }
        }
        builder.append(");");
        createSql = builder.toString();
    }

    @Override
    public void create(final SQLiteDatabase db) {
        Log.i("CollectionsOpenHelper", "Create database table collections");
        db.execSQL(createSql);
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Version 12 and later already have the table, and the plain CREATE TABLE would fail on
        // it.
        if (oldVersion <= 11) {
            create(db);
        }
    }


    public static enum CollectionColumn {
        COLUMN_ID("_id", 0, "integer primary key not null"),
        /**
         * Declared not null, so every insert into collections must supply ts.
         */
        COLUMN_TS("ts", 1, "integer not null"),
        COLUMN_NAME("name", 2, "text"),
        COLUMN_POSTER_PATH("poster", 3, "text"),
        COLUMN_BACKDROP_PATH("backdrop", 4, "text");

        public final String name;
        /**
         * Runs 0 to 4 in declaration order, matching the column's position in the created table.
         */
        public final int index;
        public final String definition;

        private CollectionColumn(final String name, final int index, final String definition) {
            this.name = name;
            this.index = index;
            this.definition = definition;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
