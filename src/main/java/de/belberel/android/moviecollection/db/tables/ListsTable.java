/*
 * Manages the lists table, which holds one row per user list together with the name of that list's
 * own data table, and runs the movie and series table migrations. create builds the lists table
 * and inserts a row for each entry of the default-list resource arrays. It then creates each
 * list's data table in the movie or series layout if querying that table fails. upgrade applies
 * version-gated steps in ascending order, up to the version-13 step. newListTableName hands out
 * data-table names that differ on every call.
 */
package de.belberel.android.moviecollection.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.TableCreator;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.tables.upgrade.MovieFormatIdsUpgradeV9;
import de.belberel.android.moviecollection.db.tables.upgrade.MovieTablesUpgradeV10;
import de.belberel.android.moviecollection.db.tables.upgrade.MovieTablesUpgradeV12;
import de.belberel.android.moviecollection.db.tables.upgrade.MovieTablesUpgradeV8;
import de.belberel.android.moviecollection.db.tables.upgrade.SeriesCustomTitleUpgradeV13;
import de.belberel.android.moviecollection.db.tables.upgrade.SeriesTagsUpgradeV12;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.Threshold;

public class ListsTable implements TableCreator {

    public static final String[] columnNames = FormatUtil.enumNames(ListColumn.class);

    private static final String createSql;

    static {
        final StringBuilder builder = new StringBuilder("CREATE TABLE ").append("lists").append(" (");
        int i = 0;
        for (final ListColumn column : ListColumn.values()) {
            builder.append(column.name).append(" ").append(column.definition);
            if (i++ < ListColumn.values().length - 1) {
                builder.append(", ");
            }
        }
        builder.append(");");
        createSql = builder.toString();
    }

    private final Context context;

    /**
     * The context is used only in create, to read the default list arrays from the resources.
     */
    public ListsTable(final Context context) {
        this.context = context;
    }

    /**
     * Shared by all callers, and only touched inside the synchronized static method, so it is
     * guarded by the class lock.
     */
    private static long lastNameTime = 0;

    /**
     * The name comes from the current time in milliseconds. A call within the same millisecond as
     * the one before takes the next millisecond, so every call returns a new name (a restore
     * creates several lists at once).
     */
    public static synchronized String newListTableName() {
        // Example: two calls while the clock reads 1000 give list_1000 and list_1001; if the clock
        // then reads 1001, a third call gives max(1002, 1001), that is list_1002.
        lastNameTime = Math.max(lastNameTime + 1, System.currentTimeMillis());
        return "list_" + lastNameTime;
    }

    /**
     * Sets list_type to the movies id on every row, because the where clause is null, which marks
     * each existing list as a movie list.
     */
    private void updateListTypeIds(final SQLiteDatabase db) {
        Log.d("ListOpenHelper", "update list type ids in existing db.");
        final ContentValues values = new ContentValues();
        values.put(ListColumn.COLUMN_LIST_TYPE.name, Integer.valueOf(ListType.MOVIES.getId()));
        db.update("lists", values, null, null);
    }

    @Override
    public void create(final SQLiteDatabase db) {
        Log.i("ListOpenHelper", "Create database table lists");
        db.execSQL(createSql);
        // insert the default lists from the resources
        final String[] listTableNames = context.getResources().getStringArray(R.array.list_table_names);
        final String[] listNames = context.getResources().getStringArray(R.array.list_names);
        final String[] listTypes = context.getResources().getStringArray(R.array.list_types);
        for (int i = 0; i < listTableNames.length; i++) {
            // create the list itself
            final ContentValues values = new ContentValues(4);
            values.put(ListColumn.COLUMN_LIST_TABLE_NAME.name, listTableNames[i]);
            values.put(ListColumn.COLUMN_LIST_NAME.name, listNames[i]);
            // ordernr follows the resource order, starting at 0.
            values.put(ListColumn.COLUMN_ORDER.name, Integer.valueOf(i));
            int listType = ListType.MOVIES.getId();
            // Any exception here, including a missing array entry, leaves the list typed as
            // movies.
            try {
                listType = Integer.parseInt(listTypes[i]);
            } catch (final Exception ex) {
                // ignored
            }
            values.put(ListColumn.COLUMN_LIST_TYPE.name, Integer.valueOf(listType));
            db.insert("lists", null, values);

            // create the list's table if it doesn't exist yet
            try {
                // The query serves as an existence test: a missing table throws, and only then is
                // it created, so an existing table is kept as it is.
                db.query(listTableNames[i], null, null, null, null, null, null).close();
            } catch (final Exception ex) {
                if (Threshold.reachesLimit(Log.DEBUG)) {
                    Log.d("ListOpenHelper", "create new table " + listTableNames[i] + " because it doesn't exist");
                }
                // A type other than movies or series still gets its lists row, but no data table
                // is created for it.
                if (listType == ListType.MOVIES.getId()) {
                    db.execSQL(MoviesTable.createTableSql(listTableNames[i]));
                } else if (listType == ListType.SERIES.getId()) {
                    db.execSQL(SeriesTable.formatCreateSql(listTableNames[i]));
                } else {
                    Log.e("ListOpenHelper", "Cannot create table. Unknown media type.");
                }
            }
        }
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Separate ifs in ascending version order, so a database at version 6 runs every step from
        // here through the version-13 step in sequence, and a database at 12 runs only the last
        // one.
        if (oldVersion <= 6) {
            updateListTypeIds(db);
        }
        if (oldVersion <= 7) {
            MovieTablesUpgradeV8.upgrade(db);
        }
        if (oldVersion <= 8) {
            MovieFormatIdsUpgradeV9.upgrade(db);
        }
        if (oldVersion <= 9) {
            MovieTablesUpgradeV10.upgrade(db);
        }
        if (oldVersion <= 11) {
            // Both version-12 steps run together for databases at version 11 or below, movies
            // before series.
            MovieTablesUpgradeV12.upgrade(db);
            SeriesTagsUpgradeV12.upgrade(db);
        }
        if (oldVersion <= 12) {
            SeriesCustomTitleUpgradeV13.upgrade(db);
        }
    }


    public static enum ListColumn {

        COLUMN_ID("_id", 0, "integer primary key autoincrement"),
        COLUMN_LIST_TABLE_NAME("list_table_name", 1, "text not null"),
        COLUMN_LIST_NAME("list_name", 2, "text not null"),
        COLUMN_ORDER("ordernr", 3, "integer"),
        COLUMN_ICON_ID("icon_id", 4, "integer"),
        /**
         * Holds a ListType id; create and updateListTypeIds write the movies or series id here,
         * and it must be set on every row.
         */
        COLUMN_LIST_TYPE("list_type", 5, "integer not null");

        public final String name;
        /**
         * Runs 0 to 5 in declaration order, matching the column's position in the created table.
         */
        public final int index;
        public final String definition;

        private ListColumn(final String name, final int index, final String definition) {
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
