/*
 * Stores and reads lists of image width strings in the tmdb_image_width table, grouped by an
 * integer image type. Reading returns the width_str values of one type, and saving replaces every
 * row of one type with the given list. Both methods lock on the shared helper and close their
 * database before returning; Java monitors are reentrant, so a caller already holding that lock
 * can call them.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ImageWidthDAO {

    private final MovieCollectionOpenHelper dbHelper;

    public ImageWidthDAO( MovieCollectionOpenHelper dbHelper ) {
        this.dbHelper = dbHelper;
    }

    public List<String> getImageWidths( final int imageType ) {
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            final List<String> result = new ArrayList<String>();
            // The image type is bound as text and matched with LIKE; a plain number has no
            // wildcards, so only rows with that same type match. No ordering is requested, and
            // only column 0 (width_str) is read.
            final Cursor cursor = db.query( "tmdb_image_width", new String[] { "width_str", "width" },
                    "image_type LIKE ?", new String[] { imageType + "" }, null, null, null );
            try {
                // If there are no rows, the cursor is already after the last row, so the loop is
                // skipped and an empty list is returned.
                cursor.moveToFirst();
                while ( cursor.isAfterLast() == false ) {
                    result.add( cursor.getString( 0 ) );
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
            return result;
        }
    }

    public void saveImageWidths( final List<String> sizes, final int imageType ) {
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // Deleting first makes the save a replacement, so an empty list just clears that
                // type. A null list throws NullPointerException when the loop starts.
                db.delete( "tmdb_image_width", "image_type = ?", new String[] { String.valueOf( imageType ) } );
                for ( String size : sizes ) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put( "image_type", imageType );
                    contentValues.put( "width_str", size );
                    long newId = db.insert( "tmdb_image_width", null, contentValues );
                    Log.i( ImageWidthDAO.class.getSimpleName(), "Inserted size [id=" + newId + "] [size=" + size + "] [imageType=" + imageType
                            + "]" );
                }
            } finally {
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
        }
    }
}
