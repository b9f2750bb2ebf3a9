/*
 * Reads and writes the episodes of one season, turning the ISO date strings in the table into date
 * values and back. The public methods that open their own database lock the shared helper first
 * and close the database in a finally block, while persist and deleteAll work on a database the
 * caller passes in. loadEpisodes also repairs a version 12 table that lacks columns: it runs the
 * upgrade and reads again. New episodes get their database row id written back into the object
 * after insertion.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import de.belberel.android.moviecollection.db.MovieCollectionOpenHelper;
import de.belberel.android.moviecollection.db.entities.Episode;
import de.belberel.android.moviecollection.db.tables.EpisodesTable;
import de.belberel.android.moviecollection.db.tables.EpisodesTable.EpisodeColumn;
import de.belberel.android.moviecollection.db.tables.upgrade.EpisodeTableUpgradeV12;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.List;

public class EpisodeDao {

    private final MovieCollectionOpenHelper dbHelper;

    public EpisodeDao(MovieCollectionOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Relies on the query selecting EpisodesTable.columnNames in index order. A null TMDB id,
     * episode number or date column stays null, and a non-null date is parsed from its stored ISO
     * text.
     */
    private Episode fromCursor(Cursor cursor) {
        Episode episode = new Episode(
                cursor.getInt(EpisodeColumn.COLUMN_ID.index),
                cursor.isNull(EpisodeColumn.COLUMN_TMDB_ID.index) ? null : cursor.getInt(EpisodeColumn.COLUMN_TMDB_ID.index),
                cursor.getString(EpisodeColumn.COLUMN_IMDB_ID.index),
                cursor.isNull(EpisodeColumn.COLUMN_EPISODE_NUMBER.index) ? null : cursor.getInt(EpisodeColumn.COLUMN_EPISODE_NUMBER.index),
                cursor.getString(EpisodeColumn.COLUMN_EPISODE_NAME.index),
                cursor.getString(EpisodeColumn.COLUMN_OVERVIEW.index),
                cursor.getString(EpisodeColumn.COLUMN_STILL_PATH.index),
                cursor.getString(EpisodeColumn.COLUMN_LOCATION.index),
                cursor.isNull(EpisodeColumn.COLUMN_AIR_DATE.index) ? null : FormatUtil.parseIsoDate(cursor.getString(EpisodeColumn.COLUMN_AIR_DATE.index)),
                cursor.isNull(EpisodeColumn.COLUMN_EDITED_DATE.index) ? null : FormatUtil.parseIsoDate(cursor.getString(EpisodeColumn.COLUMN_EDITED_DATE.index)),
                cursor.isNull(EpisodeColumn.COLUMN_LAST_SEEN_DATE.index) ? null : FormatUtil.parseIsoDate(cursor.getString(EpisodeColumn.COLUMN_LAST_SEEN_DATE.index))
        );
        return episode;
    }

    /**
     * With no where clause every row is removed. The return value is the number of rows deleted,
     * and the given database is left open.
     */
    public int deleteAll(SQLiteDatabase sqLiteDatabase) {
        Log.w("EpisodeDAO", "delete all episodes from table:episodes");
        return sqLiteDatabase.delete("episodes", null, null);
    }

    /**
     * The list is built inside the lock, so the read, a possible upgrade and the close happen as
     * one step for other code that locks the same helper. Any SQLiteException other than the
     * version 12 missing-column case is rethrown after the database is closed.
     */
    public List<Episode> loadEpisodes(int seasonId) {
        SQLiteDatabase database = null;
        synchronized (dbHelper) {
            database = dbHelper.getReadableDatabase();
            List<Episode> episodes = new ArrayList<Episode>();
            try {
                readEpisodes(database, seasonId, episodes);
            } catch (SQLiteException e) {
                // a version 12 database may lack episode columns; upgrade the table instead of failing
                if (e.getMessage().startsWith("no such column") && database.getVersion() == 12) {
                    // After the upgrade the query is run again.
                    EpisodeTableUpgradeV12.upgrade(database);
                    // Drops anything the failed attempt may have added, so the second read does
                    // not duplicate rows.
                    episodes.clear();
                    readEpisodes(database, seasonId, episodes);
                } else {
                    throw e;
                }
            } finally {
                if (database != null && database.isOpen()) {
                    database.close();
                }
            }
            return episodes;
        }
    }

    /**
     * Adds the season's episodes to the list; the cursor is closed even when reading fails.
     */
    private void readEpisodes(SQLiteDatabase database, int seasonId, List<Episode> episodes) {
        Cursor cursor = database.query(
                "episodes",
                EpisodesTable.columnNames,
                EpisodeColumn.COLUMN_SEASON_ID + " = ?",
                new String[]{String.valueOf(seasonId)},
                null,
                null,
                null
        );
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Episode episode = fromCursor(cursor);

                episodes.add(episode);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens a writable database under the helper lock, persists all episodes with the given season
     * id, and closes the database even when persisting throws.
     */
    public void saveEpisodes(int seasonId, List<Episode> episodes) {
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            try {
                persist(seasonId, episodes, database);
            } finally {
                if (database != null && database.isOpen()) {
                    database.close();
                }
            }
        }
    }

    /**
     * Each episode is written with CONFLICT_REPLACE. An id above zero is included, so the row with
     * that id is overwritten. An id of zero or less leaves the column out, and the row id that
     * insertWithOnConflict returns is kept for the episode.
     */
    public void persist(int seasonId, List<Episode> episodes, SQLiteDatabase writeableDatabase) {
        for (Episode episode : episodes) {
            if (Threshold.reachesLimit(Log.VERBOSE)) {
                Log.v("EpisodeDAO", "persist episode in table=episodes"
                        + ", episodeNumber=" + episode.getEpisodeNumber() + " id=" + episode.getId());
            }
            ContentValues values = new ContentValues(EpisodesTable.columnNames.length);
            if (episode.getId() > 0) {
                values.put(EpisodeColumn.COLUMN_ID.name, episode.getId());
            }
            values.put(EpisodeColumn.COLUMN_SEASON_ID.name, seasonId);
            values.put(EpisodeColumn.COLUMN_TMDB_ID.name, episode.getTmdbId());
            values.put(EpisodeColumn.COLUMN_IMDB_ID.name, episode.getImdbId());
            values.put(EpisodeColumn.COLUMN_EPISODE_NUMBER.name, episode.getEpisodeNumber());
            values.put(EpisodeColumn.COLUMN_EPISODE_NAME.name, episode.getEpisodeName());
            values.put(EpisodeColumn.COLUMN_OVERVIEW.name, episode.getOverview());
            values.put(EpisodeColumn.COLUMN_STILL_PATH.name, episode.getStillPath());
            values.put(EpisodeColumn.COLUMN_AIR_DATE.name, FormatUtil.formatIsoDate(episode.getAirDate()));
            values.put(EpisodeColumn.COLUMN_EDITED_DATE.name, FormatUtil.formatIsoDate(episode.getLastEdited()));
            values.put(EpisodeColumn.COLUMN_LAST_SEEN_DATE.name, FormatUtil.formatIsoDate(episode.getLastSeen()));

            values.put(EpisodeColumn.COLUMN_LOCATION.name, episode.getLocation());

            long id = writeableDatabase.insertWithOnConflict("episodes", null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            // insertWithOnConflict returns -1 on error, so only a real row id is copied back. For
            // example, a new episode with id 0 inserted as row 57 becomes id 57, and a later save
            // includes 57 and replaces that row.
            if (episode.getId() <= 0 && id > 0L) {
                episode.setId((int) id);
            }
        }
    }

}
