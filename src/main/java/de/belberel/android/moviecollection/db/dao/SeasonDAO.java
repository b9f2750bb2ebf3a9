/*
 * Reads, writes and deletes TV-season rows in the "seasons" table, each scoped by a series id and
 * a list id. Public methods open a database from the shared open helper under a lock on that
 * helper and close it in finally. persistSeasons instead works on a handle the caller passes in,
 * so saveSeasons can wrap it and write a season's episodes through the helper's episode DAO on the
 * same handle. Deleting goes through episodes first: deleteAll and deleteBySeries remove episode
 * rows before removing seasons. loadSeasons also triggers an in-place upgrade of the seasons table
 * when it meets a version-12 schema.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.tables.EpisodesTable.EpisodeColumn;
import de.belberel.android.moviecollection.db.tables.SeasonsTable;
import de.belberel.android.moviecollection.db.tables.SeasonsTable.SeasonsColumn;
import de.belberel.android.moviecollection.db.tables.upgrade.SeasonsTableUpgradeV12;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SeasonDAO {

    /**
     * All methods lock this helper object, and persistSeasons relies on Java lock reentrancy when
     * saveSeasons calls it while already holding the lock.
     */
    private final MovieCollectionOpenHelper databaseHelper;

    public SeasonDAO(MovieCollectionOpenHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Maps the current cursor row. Nullable integer columns become null instead of 0. The air date
     * is parsed only when the column is not NULL. The last constructor argument is passed as null.
     */
    private Season cursorToSeason(Cursor cursor) {
        Season season = new Season(
                // id
                cursor.getInt(SeasonsColumn.COLUMN_ID.columnIndex),
                // tmdb id
                cursor.isNull(SeasonsColumn.COLUMN_TMDB_ID.columnIndex) ? null
                        : cursor.getInt(SeasonsColumn.COLUMN_TMDB_ID.columnIndex),
                // imdb
                cursor.getString(SeasonsColumn.COLUMN_IMDB_ID.columnIndex),
                // format_id
                cursor.isNull(SeasonsColumn.COLUMN_FORMAT_ID.columnIndex) ? null
                        : cursor.getInt(SeasonsColumn.COLUMN_FORMAT_ID.columnIndex),
                // season number
                cursor.isNull(SeasonsColumn.COLUMN_SEASON_NUMBER.columnIndex) ? null
                        : cursor.getInt(SeasonsColumn.COLUMN_SEASON_NUMBER.columnIndex),
                // season name
                cursor.getString(SeasonsColumn.COLUMN_SEASON_NAME.columnIndex),
                // overview
                cursor.getString(SeasonsColumn.COLUMN_OVERVIEW.columnIndex),
                // poster path
                cursor.getString(SeasonsColumn.COLUMN_POSTER_PATH.columnIndex),
                // air date
                cursor.isNull(SeasonsColumn.COLUMN_AIR_DATE.columnIndex) ? null
                        : FormatUtil.parseIsoDate(cursor.getString(SeasonsColumn.COLUMN_AIR_DATE.columnIndex)),
                // custom_id
                cursor.isNull(SeasonsColumn.COLUMN_CUSTOM_NUMBER.columnIndex) ? null
                        : cursor.getInt(SeasonsColumn.COLUMN_CUSTOM_NUMBER.columnIndex),
                // lentTo
                cursor.getString(SeasonsColumn.COLUMN_LENT_TO.columnIndex),
                // note
                cursor.getString(SeasonsColumn.COLUMN_NOTE.columnIndex),
                // extendedFormats
                cursor.getInt(SeasonsColumn.COLUMN_RES_FORMATS.columnIndex),
                // location
                cursor.getString(SeasonsColumn.COLUMN_LOCATION.columnIndex),
                null);
        return season;
    }

    /**
     * Removes season rows of one list regardless of series and returns the number of rows deleted;
     * episode rows are not touched here.
     */
    public int deleteByListId(int listId) {
        Log.w("SeasonDAO", "delete all seasons from table:seasons");

        synchronized (databaseHelper) {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            try {
                int deleted = 0;
                deleted = writableDatabase.delete("seasons", SeasonsColumn.COLUMN_LIST_ID + " = ?", new String[] { String.valueOf(listId) });
                return deleted;
            } finally {
                if ((writableDatabase != null) && writableDatabase.isOpen()) {
                    writableDatabase.close();
                }
            }
        }
    }

    /**
     * Episodes are cleared on the same writable handle before the seasons. The returned count
     * covers only season rows.
     */
    public int deleteAll() {
        Log.w("SeasonDAO", "delete all seasons from table:seasons");
        int deleted = 0;
        synchronized (databaseHelper) {
            final SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            try {
                databaseHelper.getEpisodeDao().deleteAll(writableDatabase);
                deleted = writableDatabase.delete("seasons", null, null);
            } finally {
                if ((writableDatabase != null) && writableDatabase.isOpen()) {
                    writableDatabase.close();
                }
            }
        }
        return deleted;
    }

    /**
     * Loads all seasons for the given series and list. This is done
     * synchronous.
     *
     * @param seriesId
     *            The series id
     * @param listId
     *            The list id.
     * @return The loaded seasons.
     */
    public List<Season> loadSeasons(int seriesId, int listId) {
        // Declared outside the try so the finally block can close it.
        Cursor cursor = null;

        synchronized (databaseHelper) {
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            List<Season> seasons = new ArrayList<Season>();
            try {
                // Selects every season of one series in one list, in whatever order the database
                // returns them; ordering is applied after the database is closed.
                cursor = database.query("seasons", SeasonsTable.columnNames, SeasonsColumn.COLUMN_SERIES_ID + " = ? AND "
                        + SeasonsColumn.COLUMN_LIST_ID + " = ?", new String[] { String.valueOf(seriesId), String.valueOf(listId) }, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Season season = cursorToSeason(cursor);
                    seasons.add(season);
                    cursor.moveToNext();
                }
            } catch (SQLiteException e) {
                // A missing column on a version-12 database is handled by upgrading the seasons
                // table in place. The list is then returned as it stands, usually empty, so a
                // caller sees the seasons only on a later call. Every other SQLiteException is
                // rethrown after the finally block has closed the cursor and database.
                if (e.getMessage().startsWith("no such column") && (database.getVersion() == 12)) {
                    // upgrade the seasons table of a version 12 database
                    SeasonsTableUpgradeV12.upgrade(database);
                } else {
                    throw e;
                }
            } finally {
                // assure to close cursor and db.
                if (cursor != null) {
                    cursor.close();
                }

                if ((database != null) && database.isOpen()) {
                    database.close();
                }
            }

            // Sorts ascending by season number, e.g. numbers 3, 1, 2 come out as 1, 2, 3.
            // Collections.sort is stable, so seasons with equal numbers keep their query order.
            Collections.sort(seasons, new Comparator<Season>() {
                @Override
                public int compare(Season object1, Season object2) {
                    return compareSeasons(object1, object2);
                }

                public int compareSeasons(Season object1, Season object2) {
                    if (object1.getSeasonNumber() > object2.getSeasonNumber()) {
                        return 1;
                    }

                    if (object1.getSeasonNumber() < object2.getSeasonNumber()) {
                        return -1;
                    }
                    return 0;
                }
            });
            return seasons;
        }
    }

    /**
     * Persistent the given seasons into the database.
     *
     * @param seriesId
     *            The series id for which the seasons have to be stored into db.
     * @param listId
     *            The list id.
     * @param seasons
     *            Collection of seasons to persist.
     * @param database
     *            The database instance to use for this request.
     * @param skipEpisodes
     *            Flag tho skip episodes persisting.
     */
    void persistSeasons(int seriesId, int listId, List<Season> seasons, SQLiteDatabase database, boolean skipEpisodes) {
        // The caller owns the database handle and must close it; this method never closes it. Each
        // season is written on its own, with no transaction here.
        synchronized (databaseHelper) {
            EpisodeDao episodeDao = databaseHelper.getEpisodeDao();
            // now persist seasons for that series
            for (Season season : seasons) {
                if (Threshold.reachesLimit(Log.VERBOSE)) {
                    Log.v("SeasonDAO", "persist season in table=seasons, seasonNumber=" + season.getSeasonNumber()
                            + " id=" + season.getId() + " episodes=" + season.getEpisodes());
                }
                final ContentValues values = new ContentValues(SeasonsTable.columnNames.length);
                // Only an already-assigned id is written, so a known season replaces its existing
                // row while a new season (id 0 or below) gets an id generated by the database.
                if (season.getId() > 0) {
                    values.put(SeasonsColumn.COLUMN_ID.columnName, season.getId());
                }
                values.put(SeasonsColumn.COLUMN_SERIES_ID.columnName, seriesId);
                values.put(SeasonsColumn.COLUMN_LIST_ID.columnName, listId);
                values.put(SeasonsColumn.COLUMN_TMDB_ID.columnName, season.getTmdbId());
                values.put(SeasonsColumn.COLUMN_IMDB_ID.columnName, season.getImdbId());
                values.put(SeasonsColumn.COLUMN_FORMAT_ID.columnName, season.getFormatId());
                values.put(SeasonsColumn.COLUMN_RES_FORMATS.columnName, season.getExtendedFormats());
                values.put(SeasonsColumn.COLUMN_SEASON_NUMBER.columnName, season.getSeasonNumber());
                values.put(SeasonsColumn.COLUMN_SEASON_NAME.columnName, season.getSeasonName());
                values.put(SeasonsColumn.COLUMN_OVERVIEW.columnName, season.getOverview());
                values.put(SeasonsColumn.COLUMN_POSTER_PATH.columnName, season.getPosterPath());
                // Every row of the batch stores the size of the whole list, e.g. saving three
                // seasons writes 3 into each of the three rows.
                values.put(SeasonsColumn.COLUMN_SEASONS_COUNT.columnName, seasons.size());
                values.put(SeasonsColumn.COLUMN_AIR_DATE.columnName, FormatUtil.formatIsoDate(season.getAirDate()));
                values.put(SeasonsColumn.COLUMN_CUSTOM_NUMBER.columnName, season.getCustomId());
                values.put(SeasonsColumn.COLUMN_LENT_TO.columnName, season.getLentTo());
                values.put(SeasonsColumn.COLUMN_NOTE.columnName, season.getNote());
                values.put(SeasonsColumn.COLUMN_LOCATION.columnName, season.getLocation());

                long inserted = database.insertWithOnConflict("seasons", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The generated row id is written back into the Season, e.g. a new season whose
                // insert returns 17 ends up with id 17. A failed insert returns -1, which leaves
                // the id unchanged.
                if ((season.getId() <= 0) && (inserted > 0)) {
                    season.setId((int) inserted);
                }

                // Episodes need a valid season id as their foreign key, so they are skipped when
                // the season still has no id, when skipEpisodes is set, or when the list is null
                // or empty.
                if (!skipEpisodes && season.getId() > 0) {
                    if ((season.getEpisodes() != null) && !season.getEpisodes().isEmpty()) {
                        episodeDao.persist(season.getId(), season.getEpisodes(), database);
                    }
                }

            }
        }
    }

    /**
     * Opens a writable database, lets persistSeasons do the writes, and closes the handle
     * afterwards even if a write throws.
     */
    public void saveSeasons(int seriesId, int listId, List<Season> seasons, boolean skipEpisodes) {
        synchronized (databaseHelper) {
            final SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            try {
                persistSeasons(seriesId, listId, seasons, writableDatabase, skipEpisodes);
            } finally {
                if ((writableDatabase != null) && writableDatabase.isOpen()) {
                    writableDatabase.close();
                }
            }
        }
    }

    /**
     * Returns only the number of season rows deleted; episode counts are logged per season but not
     * returned.
     */
    public int deleteBySeries(int seriesId, int listId) {
        Log.w("SeasonDAO", "delete all seasons from table:seasons for seriesId=" + seriesId);

        synchronized (databaseHelper) {
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            try {
                int deleted;
                // delete all episodes in db what assigned to seasons this
                // series
                Cursor cursor = writableDatabase.query("seasons", new String[] { SeasonsColumn.COLUMN_ID.columnName },
                        SeasonsColumn.COLUMN_SERIES_ID + " = ? AND " + SeasonsColumn.COLUMN_LIST_ID + " = ?", new String[] { String.valueOf(seriesId),
                                String.valueOf(listId) }, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int seasonId = cursor.getInt(0);
                    if (Threshold.reachesLimit(Log.DEBUG)) {
                        Log.d("SeasonDAO", "try to delete episodes assigned to season id:" + seasonId);
                    }
                    // Removes the episodes of one season id per row of the cursor, so the work
                    // grows with the number of seasons in the series.
                    deleted = writableDatabase.delete("episodes", EpisodeColumn.COLUMN_SEASON_ID + " = ?", new String[] { String.valueOf(seasonId) });
                    Log.i("SeasonDAO", "Deleted " + deleted + " episodes assigned to: [seasonId=" + seasonId + "] [seriesId=" + seriesId + "] [listId="
                            + listId + "]");
                    cursor.moveToNext();
                }
                // The cursor is closed before the season rows it reads from are deleted.
                cursor.close();
                // Uses the same series and list filter as the id query above, so it removes
                // exactly the seasons whose episodes were just cleared.
                deleted = writableDatabase.delete("seasons", SeasonsColumn.COLUMN_SERIES_ID + " = ? AND " + SeasonsColumn.COLUMN_LIST_ID + " = ?", new String[] { String.valueOf(seriesId), String.valueOf(listId) });
                Log.i("SeasonDAO", "Deleted " + deleted + " seasons assigned to: [seriesId=" + seriesId + "] [listId=" + listId + "]");
                return deleted;
            } finally {
                if ((writableDatabase != null) && writableDatabase.isOpen()) {
                    writableDatabase.close();
                }
            }
        }
    }
}
