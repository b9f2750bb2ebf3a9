/*
 * Reads, deletes and saves rows of the "lists" table, where each row names its own table that
 * holds the entries of that list. Each instance method synchronizes on the shared helper, opens a
 * database and closes it in a finally block if it is still open, so no connection stays open
 * between calls. queryAll is static and works on a database the caller already holds; getAll wraps
 * it with the open and close. save writes the row with replace-on-conflict, writes the generated
 * id back into the entity and can create the per-list table chosen by the list type; delete
 * removes the row, drops that table and compacts the file.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import de.belberel.android.moviecollection.app.ImportCounter;
import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.tables.ListsTable;
import de.belberel.android.moviecollection.db.tables.ListsTable.ListColumn;
import de.belberel.android.moviecollection.db.tables.MoviesTable;
import de.belberel.android.moviecollection.db.tables.SeriesTable;
import de.belberel.android.moviecollection.sorting.ListOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListDao {

    /**
     * Used as the lock object: every open, query and close in the shown instance methods happens
     * inside a synchronized block on this helper.
     */
    private final MovieCollectionOpenHelper dbHelper;
    /**
     * A single comparator instance is shared by all calls of queryAll.
     */
    private static final ListOrderComparator comparator = new ListOrderComparator();

    public ListDao(final MovieCollectionOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Reads the current row by the fixed indexes in ListColumn, so it expects a cursor whose
     * columns come in that order, as the projection in queryAll supplies.
     */
    private static ListEntity fromCursor(final Cursor cursor) {
        return new ListEntity(cursor.getInt(ListColumn.COLUMN_ID.index),
                cursor.getString(ListColumn.COLUMN_LIST_TABLE_NAME.index),
                cursor.getString(ListColumn.COLUMN_LIST_NAME.index),
                cursor.getInt(ListColumn.COLUMN_ORDER.index),
                cursor.getInt(ListColumn.COLUMN_ICON_ID.index),
                cursor.getInt(ListColumn.COLUMN_LIST_TYPE.index));
    }

    /**
     * Leaves the database open, because closing it is the caller's job. An empty table yields an
     * empty list. The rows are sorted in memory afterwards, so the order the query returns does
     * not matter.
     */
    public static List<ListEntity> queryAll(SQLiteDatabase db) {
        final List<ListEntity> result = new ArrayList<ListEntity>();
        final Cursor cursor = db.query("lists", ListsTable.columnNames, null, null, null, null, null);
        try {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                result.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        Collections.sort(result, comparator);
        return result;
    }

    public List<ListEntity> getAll() {
        synchronized (dbHelper) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                return queryAll(db);
            } finally {
                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }
            }
        }
    }

    public void delete(ListEntity list) {
        // its entries leave the count, as with the other deletes
        ImportCounter.deactivate();
        synchronized (dbHelper) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // The int id becomes the single selection argument through string concatenation.
                db.delete("lists", ListColumn.COLUMN_ID + " = ?", new String[]{list.getId() + ""});
                // The table is dropped after its row is deleted. IF EXISTS lets a list saved with
                // createTable false be deleted without an error.
                db.execSQL("DROP TABLE IF EXISTS " + list.getListTableName() + ";");
                // VACUUM rebuilds the file to reclaim the space freed by the dropped table.
                db.execSQL("VACUUM;");
            } finally {
                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }
            }
        }
    }

    public void save(ListEntity list, boolean createTable) {
        Log.i("ListDAO", "persisting: " + list);
        synchronized (dbHelper) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                final ContentValues values = new ContentValues(ListsTable.columnNames.length);
                // An id of 0 or less marks a new list: the column is left out so that SQLite
                // assigns the id.
                if (list.getId() > 0) {
                    values.put(ListColumn.COLUMN_ID.name, list.getId());
                }
                // existing lists keep their table, new ones get a freshly generated table name
                String listTableName = (list.getId() > 0) ? list.getListTableName() : ListsTable.newListTableName();
                values.put(ListColumn.COLUMN_LIST_TABLE_NAME.name, listTableName);
                values.put(ListColumn.COLUMN_LIST_NAME.name, list.getListName());
                values.put(ListColumn.COLUMN_ORDER.name, list.getOrder());
                values.put(ListColumn.COLUMN_ICON_ID.name, list.getIconId());
                values.put(ListColumn.COLUMN_LIST_TYPE.name, list.getListType());

                // A row with the same id is replaced, so updates and inserts share this path.
                // Example: a new list comes back with id 7, which is stored in the entity; a later
                // save with id 7 replaces that row and keeps its table name. A failed insert
                // returns -1 and skips the block below.
                final long id = db.insertWithOnConflict("lists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    list.setId((int) id);
                    if (createTable) {
                        // List types other than MOVIES and SERIES fall to the default case and get
                        // no table.
                        final ListType listType = ListType.fromId(list.getListType());
                        switch (listType) {
                            case MOVIES:
                                try {
                                    db.execSQL(MoviesTable.createTableSql(listTableName));
                                    Log.i("ListDAO", "created movie table " + listTableName);
                                } catch (SQLiteException e) {
                                    // The failure is only logged, so the lists row saved above
                                    // stays in place even when the table already exists.
                                    Log.w("ListDAO", "Cannot create movie table=" + listTableName + ". Already exists?", e);
                                }
                                break;
                            case SERIES:
                                try {
                                    db.execSQL(SeriesTable.formatCreateSql(listTableName));
                                    Log.i("ListDAO", "created series table " + listTableName);
                                } catch (SQLiteException e) {
                                    Log.w("ListDAO", "Cannot create series table=" + listTableName + ". Already exists?", e);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } finally {
                if (db != null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }
            }
        }
    }
}
