/*
 * Builds the app's shared services once in onCreate and hands them out through static getters:
 * first the database helper, then the TMDB client made from that helper's configuration DAO, then
 * the OMDb client. The lists are cached in a static field that onCreate clears, getListEntities
 * fills lazily and loadListEntities refills. Every getter reads fields set in onCreate, so before
 * the application is created they return null, and getListEntities would fail on the null helper.
 */
package de.belberel.android.moviecollection;

import android.app.Application;

import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.tables.MoviesTable.MovieColumn;
import de.belberel.android.moviecollection.net.tmdb.TmdbClient;
import de.belberel.android.moviecollection.web.omdb.OmdbClient;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

/**
 * The application: holds the one database helper, the TMDB and OMDb clients and the lists, which
 * callers reach statically.
 */
public class MCContext extends Application {

    /**
     * CSV export columns: the key is the label shown for the column, the value its column name.
     */
    public static final List<Entry<String, String>> csvColumnMappings = new ArrayList<Entry<String, String>>();

    /**
     * Set only in onCreate; loadListEntities reads its list DAO on each reload.
     */
    private static MovieCollectionOpenHelper database;

    /**
     * Made from the helper's TMDB configuration DAO, so it has to be created after database.
     */
    private static TmdbClient mediaRepository;

    private static OmdbClient detailsLoader;

    private static List<ListEntity> listEntities;

    static {
        // ArrayList keeps insertion order, so the entries follow the order of these adds; each
        // value is the name of a MoviesTable column.
        csvColumnMappings.add(new SimpleEntry<String, String>("ID", MovieColumn.COLUMN_ID.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Number", MovieColumn.COLUMN_CUSTOM_NUMBER.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Title", MovieColumn.COLUMN_TITLE.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Custom title", MovieColumn.COLUMN_TITLE_CUSTOM.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Genre", MovieColumn.COLUMN_GENRE.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Runtime", MovieColumn.COLUMN_DURATION.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Year", MovieColumn.COLUMN_YEAR.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("IMDb id", MovieColumn.COLUMN_IMDB_ID.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("TMDb id", MovieColumn.COLUMN_TMDB_ID.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Barcode", MovieColumn.COLUMN_BARCODE.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Rating", MovieColumn.COLUMN_RATING.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Note", MovieColumn.COLUMN_NOTE.name));
        csvColumnMappings.add(new SimpleEntry<String, String>("Location", MovieColumn.COLUMN_LOCATION.name));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new MovieCollectionOpenHelper(this, false);
        mediaRepository = new TmdbClient(database.getTmdbConfigurationDao());
        detailsLoader = new OmdbClient();
        // Clears any cached lists so the next getListEntities call reads them through the new
        // helper.
        listEntities = null;
    }

    public static MovieCollectionOpenHelper getDatabase() {
        return database;
    }

    public static TmdbClient getMediaRepository() {
        return mediaRepository;
    }

    public static OmdbClient getDetailsLoader() {
        return detailsLoader;
    }

    /**
     * The lists as last loaded; loads them on first use.
     */
    public static List<ListEntity> getListEntities() {
        // Only a null cache triggers a read, so an empty list, once loaded, stays cached until
        // loadListEntities is called.
        return listEntities != null ? listEntities : loadListEntities();
    }

    /**
     * Reads the lists from the database again, e.g. after a restore or a list was changed.
     */
    public static List<ListEntity> loadListEntities() {
        // Replaces the cache; lists handed out before keep the old objects.
        listEntities = database.getListDao().getAll();
        return listEntities;
    }
}
