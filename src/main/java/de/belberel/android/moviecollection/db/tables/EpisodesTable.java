/*
 * Defines the episodes table from EpisodeColumn and applies its migrations. The CREATE TABLE
 * statement is built once in a static block from every column in declaration order. upgrade
 * creates the table for databases at version 6 or below, then hands databases up to version 11 to
 * EpisodeTableUpgradeV12. EpisodeColumn also implements ColumnDefinition, so its name and
 * definition can be read through that interface.
 */
package de.belberel.android.moviecollection.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.TableCreator;
import de.belberel.android.moviecollection.db.tables.upgrade.EpisodeTableUpgradeV12;
import de.belberel.android.moviecollection.util.FormatUtil;

public class EpisodesTable implements TableCreator {

    public static final String[] columnNames = FormatUtil.enumNames(EpisodeColumn.class);

    private static final String createSql;

    static {
        final StringBuilder builder = new StringBuilder("CREATE TABLE ").append("episodes").append(" (");
        // ", " is appended after every column but the last, giving CREATE TABLE episodes (_id
        // integer primary key autoincrement, season_id integer not null, ..., location text);
        int i = 0;
        for (final EpisodeColumn column : EpisodeColumn.values()) {
            builder.append(column.name).append(" ").append(column.definition);
            if (i++ < EpisodeColumn.values().length - 1) {
                builder.append(", ");
            }
        }
        builder.append(");");
        createSql = builder.toString();
    }

    @Override
    public void create(final SQLiteDatabase db) {
        Log.i("EpisodeTableOpenHelper", "Create database table episodes");
        db.execSQL(createSql);
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The two checks are separate ifs, so both can hold: a database at version 6 or below
        // first gets the table created with the current columns and then also runs the version-12
        // step, in that order.
        if (oldVersion <= 6) {
            create(db);
        }
        if (oldVersion <= 11) {
            EpisodeTableUpgradeV12.upgrade(db);
        }
    }


    public static enum EpisodeColumn implements ColumnDefinition {
        /**
         * With autoincrement, SQLite does not hand out again the id of a row that was deleted.
         */
        COLUMN_ID("_id", 0, "integer primary key autoincrement"),
        /**
         * Not null, so every episode row must name its season.
         */
        COLUMN_SEASON_ID("season_id", 1, "integer not null"),
        COLUMN_TMDB_ID("tmdb_id", 2, "integer"),
        COLUMN_IMDB_ID("imdb_id", 3, "text"),
        COLUMN_EPISODE_NUMBER("episode_number", 4, "integer"),
        COLUMN_EPISODE_NAME("episode_name", 5, "text"),
        COLUMN_OVERVIEW("overview", 6, "text"),
        COLUMN_STILL_PATH("still_path", 7, "text"),
        COLUMN_AIR_DATE("air_date", 8, "text"),
        COLUMN_EDITED_DATE("edited_date", 9, "text"),
        COLUMN_LAST_SEEN_DATE("last_seen_date", 10, "text"),
        COLUMN_LOCATION("location", 11, "text");

        public final String name;
        /**
         * Runs 0 to 11 in declaration order, matching the column's position in the created table.
         */
        public final int index;
        public final String definition;

        private EpisodeColumn(final String name, final int index, final String definition) {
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

        @Override
        public String toString() {
            return name;
        }
    }

}
