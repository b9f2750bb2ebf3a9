/*
 * Reads and writes series rows in per-list tables, whose table name comes from each ListEntity,
 * and passes season rows to the season DAO that dbHelper supplies. A process-wide ImportCounter
 * holds the number of stored series. initMovieCount rebuilds it from every list table when it is
 * inactive, and the delete and move methods deactivate it so the next save recounts. Once that
 * count reaches the default page size, saving a new series requires the unlocker package and a
 * valid license; otherwise MovieStoreException is thrown. Each public method locks on dbHelper and
 * opens and closes its own database handle.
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
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.db.entities.SeriesList;
import de.belberel.android.moviecollection.db.tables.SeasonsTable.SeasonsColumn;
import de.belberel.android.moviecollection.db.tables.SeriesTable;
import de.belberel.android.moviecollection.db.tables.SeriesTable.SeriesColumn;
import de.belberel.android.moviecollection.db.tables.upgrade.SeriesCustomTitleUpgradeV13;
import de.belberel.android.moviecollection.db.tables.upgrade.SeriesTagsUpgradeV12;
import de.belberel.android.moviecollection.unlocker.Lock;
import de.belberel.android.moviecollection.unlocker.license.LicenseChecker;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.PackageUtils;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SeriesDAO {

    private static final String TAG = "SeriesDAO";

    private final MovieCollectionOpenHelper dbHelper;

    public SeriesDAO( MovieCollectionOpenHelper dbHelper ) {
        this.dbHelper = dbHelper;
        // The constructor already opens the database to count stored rows, so dbHelper must be
        // able to supply its list DAO at this point.
        initMovieCount();
    }

    /**
     * Counts rows by fetching only the id column and reading the cursor size. The caller owns db
     * and closes it.
     */
    private int countSeriesInTable( SQLiteDatabase db, String tablename ) {
        Cursor cursor = null;
        try {
            cursor = db.query( tablename, new String[] { SeriesColumn.COLUMN_ID.columnName }, null, null, null, null,
                    null );
            if ( Threshold.reachesLimit( Log.VERBOSE ) ) {
                Log.i( TAG, "count of series in " + tablename + " is " + cursor.getCount() );
            }
            return cursor.getCount();
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     * Reads by fixed column indexes, so the cursor must come from a query over
     * SeriesTable.columnNames in that order. Nullable numeric columns are checked with isNull so a
     * missing value becomes null rather than 0. Arguments passed as a literal null are not read
     * from the row.
     */
    private Series readSeries( final Cursor cursor ) {
        return new Series(
                cursor.getInt( SeriesColumn.COLUMN_ID.columnIndex ),
                cursor.isNull( SeriesColumn.COLUMN_TMDB_ID.columnIndex ) ? null
                        : cursor.getInt( SeriesColumn.COLUMN_TMDB_ID.columnIndex ),
                cursor.getString( SeriesColumn.COLUMN_IMDB_ID.columnIndex ),
                cursor.getString( SeriesColumn.COLUMN_NAME.columnIndex ),
                cursor.isNull( SeriesColumn.COLUMN_CUSTOM_TITLE.columnIndex ) ? null : cursor
                        .getString( SeriesColumn.COLUMN_CUSTOM_TITLE.columnIndex ), cursor
                        .getString( SeriesColumn.COLUMN_OVERVIEW.columnIndex ), cursor
                        .getString( SeriesColumn.COLUMN_HOMEPAGE.columnIndex ),
                null,
                cursor.getString( SeriesColumn.COLUMN_POSTER_PATH.columnIndex ),
                cursor.getString( SeriesColumn.COLUMN_BACKDROP_PATH.columnIndex ),
                null,
                cursor.isNull( SeriesColumn.COLUMN_SEASONS_COUNT.columnIndex ) ? null
                        : cursor.getInt( SeriesColumn.COLUMN_SEASONS_COUNT.columnIndex ),
                cursor.isNull( SeriesColumn.COLUMN_RATING.columnIndex ) ? null
                        : cursor.getDouble( SeriesColumn.COLUMN_RATING.columnIndex ), cursor
                        .getString( SeriesColumn.COLUMN_GENRE.columnIndex ),
                cursor.getString( SeriesColumn.COLUMN_CREATED_BY.columnIndex ),
                cursor.getString( SeriesColumn.COLUMN_NETWORKS.columnIndex ),
                cursor.isNull( SeriesColumn.COLUMN_EPISODE_RUNTIME.columnIndex ) ? null
                        : cursor.getInt( SeriesColumn.COLUMN_EPISODE_RUNTIME.columnIndex ),
                cursor.getString( SeriesColumn.COLUMN_ORIGIN_COUNTRIES.columnIndex ), cursor
                        .getString( SeriesColumn.COLUMN_NOTES.columnIndex ), cursor
                        .getString( SeriesColumn.COLUMN_TAGS.columnIndex ), null );
    }

    /**
     * Recounts only when ImportCounter is inactive: it starts the counter at 0 and adds the row
     * count of each list table that the list DAO returns. For example, lists holding 3 and 5 rows
     * leave the count at 8. If the counter is already active, the running count is kept and only
     * logged.
     */
    private void initMovieCount() {
        if ( !ImportCounter.isActive() ) {
            synchronized ( dbHelper ) {
                final List<ListEntity> lists = dbHelper.getListDao().getAll();
                final SQLiteDatabase db = dbHelper.getReadableDatabase();
                try {
                    ImportCounter.start( 0 );
                    for ( final ListEntity listEntity : lists ) {
                        ImportCounter.addToCount( countSeriesInTable( db, listEntity.getListTableName() ) );
                    }
                } finally {
                    if ( db != null ) {
                        db.close();
                    }
                }
            }
        }
        if ( Threshold.reachesLimit( Log.DEBUG ) ) {
            Log.d( TAG, "count of movies: " + ImportCounter.getCount() );
        }
    }

    private void persistSeries( final List<Series> seriesList, final SQLiteDatabase db, final ListEntity listEntity )
            throws MovieStoreException {
        boolean licenseChecked = false;
        for ( final Series series : seriesList ) {
            // once checked, the unlocker is checked again for every further series
            if ( licenseChecked || ( series.getId() < 0
                    && ImportCounter.getCount() >= AppSettings.getDefaultPageSize() ) ) {
                // checkUnlocker either returns true or throws, so a failed check ends the loop
                // with MovieStoreException. Example: with a page size of 50 and 50 stored rows, a
                // series with id -1 triggers the check, while with 49 stored rows it does not. An
                // id of 0 skips this test but is still counted as new below.
                licenseChecked = checkUnlocker();
            }
            if ( Threshold.reachesLimit( Log.VERBOSE ) ) {
                Log.v( TAG, "persist in table=" + listEntity + ", movieCount=" + ImportCounter.getCount() + " "
                        + series );
            }

            final ContentValues values = new ContentValues( SeriesTable.columnNames.length );
            // Only a positive id is written. A new series therefore gets its id from the insert,
            // while an existing id makes CONFLICT_REPLACE overwrite that row in place.
            if ( series.getId() > 0 ) {
                values.put( SeriesColumn.COLUMN_ID.columnName, series.getId() );
            }
            values.put( SeriesColumn.COLUMN_TMDB_ID.columnName, series.getTmdbId() );
            values.put( SeriesColumn.COLUMN_IMDB_ID.columnName, series.getImdbId() );
            values.put( SeriesColumn.COLUMN_NAME.columnName, series.getTitle() );
            values.put( SeriesColumn.COLUMN_CUSTOM_TITLE.columnName, series.getCustomTitle() );
            values.put( SeriesColumn.COLUMN_GENRE.columnName, series.getGenres() );
            values.put( SeriesColumn.COLUMN_OVERVIEW.columnName, series.getOverview() );
            values.put( SeriesColumn.COLUMN_HOMEPAGE.columnName, series.getHomepage() );
            values.put( SeriesColumn.COLUMN_POSTER_PATH.columnName, series.getPosterPath() );
            values.put( SeriesColumn.COLUMN_BACKDROP_PATH.columnName, series.getBackdropPath() );
            values.put( SeriesColumn.COLUMN_SEASONS_COUNT.columnName, series.getNumberSeasons() );
            values.put( SeriesColumn.COLUMN_RATING.columnName, series.getRating() );
            values.put( SeriesColumn.COLUMN_CREATED_BY.columnName, series.getCreatedBy() );
            values.put( SeriesColumn.COLUMN_NETWORKS.columnName, series.getNetworks() );
            values.put( SeriesColumn.COLUMN_EPISODE_RUNTIME.columnName, series.getEpisodeRuntime() );
            values.put( SeriesColumn.COLUMN_ORIGIN_COUNTRIES.columnName, series.getOriginCountries() );
            values.put( SeriesColumn.COLUMN_NOTES.columnName, series.getNote() );
            values.put( SeriesColumn.COLUMN_TAGS.columnName, series.getTags() );

            // Returns the new row id, or -1 when the insert fails, which the check below excludes.
            final long id = db
                    .insertWithOnConflict( listEntity.getListTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE );
            // Writing the row id back into the series object keys the seasons below to it. A
            // replaced row keeps its id and is not counted again.
            if ( series.getId() <= 0 && id > 0 ) {
                // new series, count it
                series.setId( (int) id );
                ImportCounter.increment();
            }

            // Seasons are written through the same open database; a null or empty season list
            // writes nothing.
            if ( series.getSeasons() != null && !series.getSeasons().isEmpty() ) {
                dbHelper.getSeasonDao().persistSeasons( series.getId(), listEntity.getId(), series.getSeasons(), db, false );
            }

        }
    }

    /**
     * Returns only true. A missing unlocker package or a failed license check throws
     * MovieStoreException, whose message is the current series count.
     */
    private boolean checkUnlocker() throws MovieStoreException {
        final boolean installed = PackageUtils.AppInstalledCheck.isInstalled( dbHelper.getContext(), Lock.class );
        if ( !installed ) {
            if ( Threshold.reachesLimit( Log.DEBUG ) ) {
                Log.d( TAG, "unlocker package not found" );
            }
            throw new MovieStoreException( String.valueOf( ImportCounter.getCount() ) );
        } else if ( !LicenseChecker.checkLicense( dbHelper.getContext().getContentResolver() ) ) {
            Log.i( TAG, "unlocker provider not exists" );
            throw new MovieStoreException( String.valueOf( ImportCounter.getCount() ) );
        }
        return true;
    }

    /**
     * Deletes one series row and then its seasons, returning the number of series rows removed.
     * ImportCounter is deactivated, so the next save recounts in initMovieCount, which only counts
     * while the counter is not active.
     */
    public int deleteSeries( int seriesId, int listId, String table ) {
        if ( Threshold.reachesLimit( Log.DEBUG ) ) {
            Log.d( TAG, "delete series from list=" + table + " , seriesId=" + seriesId );
        }
        ImportCounter.deactivate();
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // seriesId is bound as the single argument, and the result is the number of series
                // rows removed.
                return db.delete( table, SeriesColumn.COLUMN_ID + " = ?", new String[] { seriesId + "" } );
            } finally {
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
                // Seasons are deleted after the series handle is closed, and even when the series
                // delete threw or removed nothing. A failure here is only logged, so the return
                // value reflects the series rows alone.
                try {
                    dbHelper.getSeasonDao().deleteBySeries( seriesId, listId );
                } catch ( final Exception e ) {
                    Log.e( TAG, "Error occured by deleting series seasons. [seriesId=" + seriesId + "]", e );
                }
            }
        }
    }

    public int deleteAllSeries( SeriesList list ) {
        Log.w( TAG, "delete all series from table:" + list.getTable() );
        ImportCounter.deactivate();
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                return db.delete( list.getTable(), null, null );
            } finally {
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
                try {
                    // Seasons are removed by list id, so every season of the list goes. Errors are
                    // logged and not rethrown.
                    dbHelper.getSeasonDao().deleteByListId( list.getId() );
                } catch ( final Exception e ) {
                    Log.e( TAG, "Error occurec by deleting series seasons", e );
                }
            }
        }
    }

    public Series getSeries( int id, ListEntity listEntity ) {
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            final Cursor cursor = db
                    .query( listEntity.getListTableName(), SeriesTable.columnNames, SeriesColumn.COLUMN_ID + " = ?",
                            new String[] { id + "" }, null, null, null );
            cursor.moveToFirst();
            try {
                // More than one matching row only logs a warning and the first row is used; no
                // matching row returns null.
                if ( cursor.getCount() != 1 ) {
                    Log.w( TAG, "getSeries by ID: Invalid count of rows" );
                }
                if ( cursor.isAfterLast() ) {
                    return null;
                }
                final Series series = readSeries( cursor );
                // Seasons are loaded by both series id and list id, since season rows are stored
                // per list.
                series.setSeasons( dbHelper.getSeasonDao().loadSeasons( series.getId(), listEntity.getId() ) );
                return series;

            } finally {
                cursor.close();
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
        }
    }

    /**
     * Works like getSeries but matches the TMDB id in a table given by name, and loads no seasons.
     */
    public Series findSeriesByTmdbId( int tmdbId, String tablename ) {
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            final Cursor cursor = db
                    .query( tablename, SeriesTable.columnNames, SeriesColumn.COLUMN_TMDB_ID + " = ?",
                            new String[] { tmdbId + "" }, null, null, null );
            cursor.moveToFirst();
            try {
                if ( cursor.getCount() != 1 ) {
                    Log.w( TAG, "findSeriesByTmdbId: Invalid count of rows" );
                }
                if ( cursor.isAfterLast() ) {
                    return null;
                }
                return readSeries( cursor );
            } finally {
                cursor.close();
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
        }
    }

    public List<Series> getAllSeries( final ListEntity listEntity ) {
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            final List<Series> result = new ArrayList<Series>();
            Cursor cursor = null;
            try {
                cursor = db.query( listEntity.getListTableName(), SeriesTable.columnNames, null, null, null, null,
                        null );
                cursor.moveToFirst();
                while ( !cursor.isAfterLast() ) {
                    final Series item = readSeries( cursor );
                    item.setSeasons( dbHelper.getSeasonDao().loadSeasons( item.getId(), listEntity.getId() ) );
                    result.add( item );
                    cursor.moveToNext();
                }
            } catch ( SQLiteException sqe ) {
                // A "no such column" error on a version 12 or 13 database runs that version's
                // upgrade on this handle. The exception is then swallowed and the list gathered so
                // far is returned without retrying; it is empty when the query itself failed. Any
                // other SQLiteException is rethrown.
                if ( sqe.getMessage().startsWith( "no such column" ) && db.getVersion() == 12 ) {
                    SeriesTagsUpgradeV12.upgrade( db );
                } else if ( sqe.getMessage().startsWith( "no such column" ) && db.getVersion() == 13 ) {
                    SeriesCustomTitleUpgradeV13.upgrade( db );
                } else {
                    throw sqe;
                }
            } finally {
                if ( cursor != null ) {
                    cursor.close();
                }
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
            return result;
        }
    }

    public void saveSeries( final Series series, final ListEntity listEntity ) throws MovieStoreException {
        synchronized ( dbHelper ) {
            // Recounting first gives persistSeries a valid count for its license threshold.
            initMovieCount();
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                persistSeries( Arrays.asList( series ), db, listEntity );
            } finally {
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
        }
    }

    public void moveSeries( final Series series, final ListEntity srcListEntity, final ListEntity dstListEntity )
            throws MovieStoreException {
        // The source id is kept before the series is reset to id -1 with no seasons. saveSeries
        // therefore inserts it as a new destination row, counts it, may run the license check and
        // writes no seasons. If that check throws, the source row is left untouched.
        final int srcSeriesId = series.getId();
        series.setId( -1 );
        series.setSeasons( null );
        saveSeries( series, dstListEntity );
        if ( Threshold.reachesLimit( Log.DEBUG ) ) {
            Log.d( TAG, "delete series from list=" + srcListEntity + " , seriesId=" + srcSeriesId );
        }
        // The insert counted the move as a new series, so deactivating makes the next save recount
        // once the source row is gone.
        ImportCounter.deactivate();
        synchronized ( dbHelper ) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // The old row is deleted directly rather than through deleteSeries, which would
                // also delete its seasons.
                db.delete( srcListEntity.getListTableName(), SeriesColumn.COLUMN_ID + " = ?",
                        new String[] { srcSeriesId + "" } );
                final ContentValues values = new ContentValues();
                values.put( SeasonsColumn.COLUMN_SERIES_ID.columnName, series.getId() );
                values.put( SeasonsColumn.COLUMN_LIST_ID.columnName, dstListEntity.getId() );
                // Season rows are re-pointed instead of copied. Example: series 7 in list 2, saved
                // into list 5 as id 12, turns season rows with series 7 and list 2 into series 12
                // and list 5.
                final int updatedCount = db.update(
                        "seasons",
                        values,
                        SeasonsColumn.COLUMN_SERIES_ID.columnName + "=" + srcSeriesId + " AND "
                                + SeasonsColumn.COLUMN_LIST_ID.columnName + "=" + srcListEntity.getId(),
                        null );
                Log.d( TAG, "updated " + updatedCount + " entries in seasons. [oldSeriesId="
                        + srcSeriesId + "]" + " [newSeriesId=" + series.getId() + "] [srcListName="
                        + srcListEntity.getListTableName() + "] [dstListName=" + dstListEntity.getListTableName()
                        + "]" );
            } finally {
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
        }
    }

    /**
     * Works like the single-series save. Series persisted before a MovieStoreException stay
     * written, because no transaction wraps the loop.
     */
    public void saveSeries( final List<Series> seriesList, final ListEntity listEntity ) throws MovieStoreException {
        synchronized ( dbHelper ) {
            initMovieCount();
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                persistSeries( seriesList, db, listEntity );
            } finally {
                if ( db != null && db.isOpen() ) {
                    db.close();
                }
            }
        }
    }
}
