/*
 * Persists TMDB configuration: key/value parameters go in the tmdb_configuration table, and four
 * image size lists go through ImageWidthDAO under type codes 1 to 4. Loading fills a
 * TMDBConfiguration from every parameter row and attaches the size lists only if it reports itself
 * consistent; otherwise it returns null. Saving upserts each parameter and then replaces each
 * type's size list. Both methods run under the helper's lock, which ImageWidthDAO takes again
 * reentrantly.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.TMDBConfiguration;

import java.util.Map;

/**
 * access to {@link TMDBConfiguration}
 */
public class TMDBConfigurationDAO {

    private final MovieCollectionOpenHelper dbHelper;
    private final ImageWidthDAO imageWidthDAO;
    private final String[] configColumns = new String[] { "config_key", "config_value" };

    public TMDBConfigurationDAO( MovieCollectionOpenHelper dbHelper, ImageWidthDAO imageWidthDAO ) {
        this.dbHelper = dbHelper;
        this.imageWidthDAO = imageWidthDAO;
    }

    public TMDBConfiguration getConfiguration() {
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            // All columns are selected, so key and value are read as the table's columns 0 and 1.
            final Cursor cursor = db.query( "tmdb_configuration", null, null, null, null, null, null );
            TMDBConfiguration tmdbConfiguration = new TMDBConfiguration();
            try {
                cursor.moveToFirst();
                while ( cursor.isAfterLast() == false ) {
                    final String key = cursor.getString( 0 );
                    final String value = cursor.getString( 1 );
                    tmdbConfiguration.setParameter( key, value );
                    Log.d( "loadTmdbConfiguration", "found tmdb config parameter [" + key + "=" + value + "]" );
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
            // An inconsistent configuration yields null, so callers must handle null, and no size
            // lists are read in that case.
            if ( !tmdbConfiguration.isConsistant() ) {
                tmdbConfiguration = null;
            } else {
                // image types: 1 poster, 2 backdrop, 3 profile, 4 logo
                tmdbConfiguration.setPosterSizes( imageWidthDAO.getImageWidths( 1 ) );
                tmdbConfiguration
                        .setBackdropSizes( imageWidthDAO.getImageWidths( 2 ) );
                tmdbConfiguration
                        .setProfileSizes( imageWidthDAO.getImageWidths( 3 ) );
                tmdbConfiguration.setLogoSizes( imageWidthDAO.getImageWidths( 4 ) );
            }
            return tmdbConfiguration;
        }
    }

    public void saveConfiguration( final TMDBConfiguration configuration ) {
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            Map<String, String> config = configuration.getParameterMap();
            try {
                // Each parameter is inserted with CONFLICT_REPLACE, so a row it conflicts with is
                // replaced. Keys missing from the map are not removed from the table.
                for ( Map.Entry<String, String> entry : config.entrySet() ) {
                    final ContentValues values = new ContentValues( 2 );
                    values.put( "config_key", entry.getKey() );
                    values.put( "config_value", entry.getValue() );
                    db.insertWithOnConflict( "tmdb_configuration", null, values, SQLiteDatabase.CONFLICT_REPLACE );
                }
                // Each call deletes and rewrites only its own type's list, so the order of the
                // four calls does not affect the result.
                imageWidthDAO.saveImageWidths( configuration.getPosterSizes(), 1 );
                imageWidthDAO.saveImageWidths( configuration.getBackdropSizes(), 2 );
                imageWidthDAO.saveImageWidths( configuration.getLogoSizes(), 4 );
                imageWidthDAO.saveImageWidths( configuration.getProfileSizes(), 3 );

            } finally {
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
        }
    }

}
