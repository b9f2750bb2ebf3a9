/*
 * Creates the tags table and seeds it with a fixed set of edition labels. The static block fills
 * defaultTags with seven tags, ids 0 to 6, and builds the CREATE TABLE statement from TagsColumn.
 * create runs that statement and then inserts the defaults, so the table never starts empty.
 * upgrade calls create for databases at version 10 or below, so those get both the table and the
 * seed rows.
 */
package de.belberel.android.moviecollection.db.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.TableCreator;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.util.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class TagsTable implements TableCreator {

    /**
     * Filled once in the static block; afterwards only insertDefaultTags reads it.
     */
    private static final List<Tag> defaultTags = new ArrayList<Tag>();
    public static final String[] columnNames;
    private static final String createSql;

    static {
        defaultTags.add(new Tag(0, "Director's cut"));
        defaultTags.add(new Tag(1, "Special Edition"));
        defaultTags.add(new Tag(2, "Extended Version"));
        defaultTags.add(new Tag(3, "Extended Cut"));
        defaultTags.add(new Tag(4, "Collection"));
        defaultTags.add(new Tag(5, "Trilogy"));
        defaultTags.add(new Tag(6, "Quadrilogy"));

        columnNames = FormatUtil.enumNames(TagsTable.TagsColumn.class);

        StringBuilder builder = new StringBuilder("CREATE TABLE ");
        builder.append("tags");
        builder.append(" (");
        int i = 0;
        for (TagsTable.TagsColumn column : TagsTable.TagsColumn.values()) {
            builder.append(column.columnName)
                    .append(" ")
                    .append(column.columnType)
                    .append(i++ < TagsTable.TagsColumn.values().length - 1 ? ", " : "");
        }
        builder.append(");");
        createSql = builder.toString();
    }

    /**
     * Writes explicit _id values, so the ids 0 to 6 are fixed rather than assigned by
     * autoincrement. CONFLICT_REPLACE means a row that already holds one of those ids is replaced
     * instead of the insert failing.
     */
    private void insertDefaultTags(SQLiteDatabase sqLiteDatabase){
        for(Tag tag : defaultTags){
            // Capacity 2 matches the two columns written below.
            ContentValues values = new ContentValues(2);
            values.put(TagsColumn.COLUMN_ID.columnName, tag.getId());
            values.put(TagsColumn.COLUMN_NAME.columnName, tag.getName());
            sqLiteDatabase.insertWithOnConflict("tags", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    @Override
    public void create(SQLiteDatabase sqLiteDatabase) {
        Log.i("TagOpenHelper", "Create database table tags");
        sqLiteDatabase.execSQL(createSql);
        insertDefaultTags(sqLiteDatabase);
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion <= 10) {
            create(sqLiteDatabase);
        }
    }

    // column descriptions
    public enum TagsColumn {

        /**
         * There are only two columns, so the separator loop in the static block yields "CREATE
         * TABLE tags (_id integer primary key autoincrement, name text not null);".
         */
        COLUMN_ID("_id", 0, "integer primary key autoincrement"),
        COLUMN_NAME("name", 1, "text not null");

        public final String columnName;
        public final int columnIndex;
        public final String columnType;

        TagsColumn(String columnName, int columnIndex, String columnType){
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
