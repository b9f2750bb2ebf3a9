/*
 * Reads, writes and deletes movie rows in per-list SQLite tables, turning each row into a Movie
 * through a builder and each Movie back into ContentValues. Instance methods lock on the shared
 * open helper, open a database and close it in a finally block, while the static helpers take an
 * already open database and leave closing it to the caller. Before a save, the shared
 * ImportCounter is rebuilt from the row counts of all list tables if it is inactive. If that count
 * plus the new movies would exceed the default page size, the unlocker must pass before anything
 * is inserted. Deletes deactivate the counter, and each insert of a new movie increments it.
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
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.tables.MoviesTable;
import de.belberel.android.moviecollection.db.tables.MoviesTable.MovieColumn;
import de.belberel.android.moviecollection.unlocker.Lock;
import de.belberel.android.moviecollection.unlocker.license.LicenseChecker;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.PackageUtils;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MovieDao {
  /**
   * Supplies the databases, the list DAO and the context, and is also the monitor that all
   * synchronized blocks here share.
   */
  private final MovieCollectionOpenHelper dbHelper;

  public MovieDao(MovieCollectionOpenHelper dbHelper) {
    this.dbHelper = dbHelper;
    // Building a DAO already runs the recount, so the constructor queries every list table.
    refreshMovieCounter();
  }

  /**
   * Queries only the id column with no filter and returns the cursor's row count, so a table with
   * 12 rows gives 12. The cursor is closed here but the database is not.
   */
  public static int countMovies(SQLiteDatabase database, String listTableName) {
    Cursor cursor = null;
    try {
      cursor = database.query(listTableName
          , new String[]{MovieColumn.COLUMN_ID.name}
          , null, null, null, null, null);
      if (Threshold.reachesLimit(Log.VERBOSE)) {
        Log.v("MovieDAO", "count of movies in " + listTableName + " is " + cursor.getCount());
      }
      return cursor.getCount();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Reads the row at the cursor's current position by the fixed MovieColumn indexes, so the cursor
   * must have been queried with MoviesTable.columnNames in that order. Nullable numeric columns
   * are checked with isNull first, because getInt would turn NULL into 0. With the check, NULL
   * becomes a null field. The year is read as a long and cast to int.
   */
  private static Movie readMovie(final Cursor cursor) {
    return Movie.Builder.getInstance()
        .withId(cursor.getInt(MovieColumn.COLUMN_ID.index))
        .withTitle(cursor.getString(MovieColumn.COLUMN_TITLE.index))
        .withYear(cursor.isNull(MovieColumn.COLUMN_YEAR.index) ? null : (int) cursor.getLong(MovieColumn.COLUMN_YEAR.index))
        .withGenre(cursor.getString(MovieColumn.COLUMN_GENRE.index))
        .withDescription(cursor.getString(MovieColumn.COLUMN_DESCRIPTION.index))
        .withDuration(cursor.isNull(MovieColumn.COLUMN_DURATION.index) ? null : cursor.getInt(MovieColumn.COLUMN_DURATION.index))
        .withDirector(cursor.getString(MovieColumn.COLUMN_DIRECTOR.index))
        .withActors(cursor.getString(MovieColumn.COLUMN_ACTORS.index))
        .withProducer(cursor.getString(MovieColumn.COLUMN_PRODUCER.index))
        .withPosterPath(cursor.getString(MovieColumn.COLUMN_POSTER_PATH.index))
        .withBackdropPath(cursor.getString(MovieColumn.COLUMN_BACKDROP_PATH.index))
        .withFormatId(cursor.getInt(MovieColumn.COLUMN_FORMAT_ID.index))
        .withNote(cursor.getString(MovieColumn.COLUMN_NOTE.index))
        .withRating(cursor.isNull(MovieColumn.COLUMN_RATING.index) ? null : cursor.getDouble(MovieColumn.COLUMN_RATING.index))
        .withLastSeen(FormatUtil.parseIsoDate(cursor.getString(MovieColumn.COLUMN_LAST_VIEWED.index)))
        .withTmdbId(cursor.isNull(MovieColumn.COLUMN_TMDB_ID.index) ? null : cursor.getInt(MovieColumn.COLUMN_TMDB_ID.index))
        .withImdbId(cursor.getString(MovieColumn.COLUMN_IMDB_ID.index))
        .withBarcode(cursor.getString(MovieColumn.COLUMN_BARCODE.index))
        .withTrailerUrl(cursor.getString(MovieColumn.COLUMN_TRAILER_URL.index))
        .withCustomId(cursor.isNull(MovieColumn.COLUMN_CUSTOM_NUMBER.index) ? null : cursor.getInt(MovieColumn.COLUMN_CUSTOM_NUMBER.index))
        .withCustomTitle(cursor.getString(MovieColumn.COLUMN_TITLE_CUSTOM.index))
        .withExtendedFormats(cursor.isNull(MovieColumn.COLUMN_RES_FORMATS.index) ? null : cursor.getInt(MovieColumn.COLUMN_RES_FORMATS.index))
        .withLentTo(cursor.getString(MovieColumn.COLUMN_LENT_TO.index))
        .withProduction(cursor.getString(MovieColumn.COLUMN_PRODUCTION.index))
        .withCompanies(cursor.getString(MovieColumn.COLUMN_COMPANIES.index))
        .withCertifications(cursor.getString(MovieColumn.COLUMN_CERTIFICATION.index))
        .withHomepage(cursor.getString(MovieColumn.COLUMN_HOMEPAGE.index))
        .withLocation(cursor.getString(MovieColumn.COLUMN_LOCATION.index))
        .withCollectionId(cursor.isNull(MovieColumn.COLUMN_COLLECTION_ID.index) ? null : cursor.getInt(MovieColumn.COLUMN_COLLECTION_ID.index))
        .withReloadDate(cursor.isNull(MovieColumn.COLUMN_RELOAD_DATE.index) ? null : cursor.getLong(MovieColumn.COLUMN_RELOAD_DATE.index))
        .withBudget(cursor.isNull(MovieColumn.COLUMN_BUDGET.index) ? null : cursor.getInt(MovieColumn.COLUMN_BUDGET.index))
        .withRevenue(cursor.isNull(MovieColumn.COLUMN_REVENUE.index) ? null : cursor.getInt(MovieColumn.COLUMN_REVENUE.index))
        .withTags(cursor.getString(MovieColumn.COLUMN_TAGS.index))
    .create();
  }

  /**
   * Scans the whole list table with no selection or ordering and tags each movie with the list it
   * came from. For an empty table moveToFirst finds no row, isAfterLast is true at once and an
   * empty list is returned.
   */
  public static List<Movie> loadMovies(SQLiteDatabase database, ListEntity list) {
    final List<Movie> movies = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor = database.query(list.getListTableName()
          , MoviesTable.columnNames
          , null, null, null, null, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        final Movie movie = readMovie(cursor);
        movie.setSourceList(list);
        movies.add(movie);
        cursor.moveToNext();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return movies;
  }

  /**
   * The counter is rebuilt only when it is not active. start(0) resets it, and then the rows of
   * every list table are added. The deletes deactivate it, so the next save recounts from the
   * tables before it checks the limit.
   */
  private void refreshMovieCounter() {
    // Holding the helper's lock keeps a recount from interleaving with saves and deletes made
    // through the same helper.
    synchronized (dbHelper) {
      if(!ImportCounter.isActive()){
        // The list entities are fetched before the readable database is opened, and that database
        // is closed in the finally block below.
        final List<ListEntity> episodes = dbHelper.getListDao().getAll();
        final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        try {
          // Resetting to zero before the loop makes the result the plain sum of the table counts,
          // so lists with 3 and 9 rows give 12.
          ImportCounter.start(0);
          for (final ListEntity episode : episodes) {
            final int count = countMovies(readableDatabase, episode.getListTableName());
            if (Threshold.reachesLimit(Log.DEBUG)) {
              Log.i("MovieDAO", "add " + count + " for " + episode.getListTableName());
            }
            ImportCounter.addToCount(count);
          }
        } finally {
          if (readableDatabase != null) {
            readableDatabase.close();
          }
        }
      }
      if (Threshold.reachesLimit(Log.DEBUG)) {
        Log.d("MovieDAO", "count of movies: " + ImportCounter.getCount());
      }
    }
  }

  /**
   * Writes each movie with CONFLICT_REPLACE, so a row with the same id is replaced by the new
   * values instead of raising a conflict. Movies are written one by one without a transaction.
   */
  public static void persistMovies(final List<Movie> movies, final SQLiteDatabase db, final ListEntity listEntity) {
    for (final Movie movie : movies) {
      if (Threshold.reachesLimit(Log.VERBOSE)) {
        Log.v("MovieDAO", "persist in table=" + listEntity.getListTableName() + ", movie=" + movie.getTitle() + " id=" + movie.getId() + " reloadDate=" + movie.getReloadDate() + " movieCount=" + ImportCounter.getCount());
      }
      final ContentValues cv = new ContentValues(MoviesTable.columnNames.length);
      // Leaving the id out for zero or negative ids lets SQLite assign a new row id, and the new
      // movie is then inserted.
      if(movie.getId() > 0) {
        cv.put(MovieColumn.COLUMN_ID.name, movie.getId());
      }
      cv.put(MovieColumn.COLUMN_TITLE.name, movie.getTitle());
      cv.put(MovieColumn.COLUMN_YEAR.name, movie.getReleaseDateYear() != null ? movie.getReleaseDateYear() : null);
      cv.put(MovieColumn.COLUMN_GENRE.name, movie.getGenres());
      cv.put(MovieColumn.COLUMN_DESCRIPTION.name, movie.getDescription());
      cv.put(MovieColumn.COLUMN_DURATION.name, movie.getDuration());
      cv.put(MovieColumn.COLUMN_DIRECTOR.name, movie.getDirector());
      cv.put(MovieColumn.COLUMN_ACTORS.name, movie.getActors());
      cv.put(MovieColumn.COLUMN_PRODUCER.name, movie.getProducer());
      cv.put(MovieColumn.COLUMN_POSTER_PATH.name, movie.getPosterPath());
      cv.put(MovieColumn.COLUMN_BACKDROP_PATH.name, movie.getBackdropPath());
      cv.put(MovieColumn.COLUMN_FORMAT_ID.name, movie.getFormatId());
      cv.put(MovieColumn.COLUMN_NOTE.name, movie.getNote());
      cv.put(MovieColumn.COLUMN_RATING.name, movie.getRating());
      // Stored as an ISO date string, the form that readMovie parses back with
      // FormatUtil.parseIsoDate.
      cv.put(MovieColumn.COLUMN_LAST_VIEWED.name, FormatUtil.formatIsoDate(movie.getLastSeen()));
      cv.put(MovieColumn.COLUMN_TMDB_ID.name, movie.getTmdbId());
      cv.put(MovieColumn.COLUMN_IMDB_ID.name, movie.getImdbId());
      cv.put(MovieColumn.COLUMN_BARCODE.name, movie.getBarcode());
      cv.put(MovieColumn.COLUMN_TRAILER_URL.name, movie.getTrailerUrl());
      cv.put(MovieColumn.COLUMN_CUSTOM_NUMBER.name, movie.getCustomId());
      cv.put(MovieColumn.COLUMN_TITLE_CUSTOM.name, movie.getCustomTitle());
      cv.put(MovieColumn.COLUMN_RES_FORMATS.name, movie.getExtendedFormats());
      cv.put(MovieColumn.COLUMN_LENT_TO.name, movie.getLentTo());
      cv.put(MovieColumn.COLUMN_PRODUCTION.name, movie.getProduction());
      cv.put(MovieColumn.COLUMN_COMPANIES.name, movie.getCompanies());
      cv.put(MovieColumn.COLUMN_CERTIFICATION.name, movie.getCertifications());
      cv.put(MovieColumn.COLUMN_HOMEPAGE.name, movie.getHomepage());
      cv.put(MovieColumn.COLUMN_LOCATION.name, movie.getLocation());
      cv.put(MovieColumn.COLUMN_COLLECTION_ID.name, movie.getCollectionId());
      cv.put(MovieColumn.COLUMN_TAGS.name, movie.getTags());
      cv.put(MovieColumn.COLUMN_BUDGET.name, movie.getBudget());
      cv.put(MovieColumn.COLUMN_REVENUE.name, movie.getRevenue());

      // A null reload date is not put at all. On a replace the old row is deleted first, so the
      // omitted column takes the table default and does not keep its old value.
      if(movie.getReloadDate() != null){
        cv.put(MovieColumn.COLUMN_RELOAD_DATE.name, movie.getReloadDate());
      }
      // Returns the new row id, or -1 when the insert fails.
      final long movieId = db.insertWithOnConflict(listEntity.getListTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
      // Only movies that had no id and got a row id count as new. For example, a movie with id -1
      // stored as row 57 raises the counter by one and gets id 57. A replaced movie leaves the
      // count as it is.
      if (movie.getId() <= 0 && movieId > 0) {
        Log.e("MovieDAO", "increment liczba: " + ImportCounter.increment());
        movie.setId((int) movieId);
      }
    }
  }

  // Throws when the unlocker app or its content provider is missing.
  private boolean checkUnlocker() throws MovieStoreException {
      // Runs two checks in order: first that the package behind Lock is installed, then the
      // license check through the content resolver. The method either returns true or throws, and
      // its callers ignore the return value.
      if (Threshold.reachesLimit(Log.VERBOSE)) {
        Log.i("MovieDAO", "check unlocker validity.");
      }
      synchronized (dbHelper) {
        if (!PackageUtils.AppInstalledCheck.isInstalled(dbHelper.getContext(), Lock.class)) {
          Log.i("", "unlocker package not found");
          // The exception message is the current movie count as text, for example "51".
          throw new MovieStoreException(String.valueOf(ImportCounter.getCount()));
        }
        if (!LicenseChecker.checkLicense(dbHelper.getContext().getContentResolver())) {
          Log.i("", "unlocker provider not exists");
          throw new MovieStoreException(String.valueOf(ImportCounter.getCount()));
        }
        return true;
      }
  }

  /**
   * Returns the number of deleted rows, or -1 when SQLite throws. The counter is deactivated
   * before the delete, so the next save recounts.
   */
  public int deleteAllMovies(final String listTableName){
    Log.w("MovieDAO", "delete all movies from table:" + listTableName);
    // Deactivation forces the next refreshMovieCounter to recount the tables instead of trusting
    // the old count.
    ImportCounter.deactivate();
    synchronized (dbHelper) {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      try {
        return db.delete(listTableName, null, null);
      } catch (SQLiteException e) {
        Log.w("MovieDAO", "error during delete table: " + listTableName, e);
        // Returning -1 lets callers tell a failed delete apart from deleting zero rows.
        return -1;
      } finally {
        if (db != null && db.isOpen()) {
          db.close();
        }
      }
    }
  }

  public Movie getMovieById(int movieId, ListEntity list) {
    synchronized (dbHelper) {
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      // The id is passed as a bound string argument, and SQLite compares it against the id column.
      final Cursor cursor = db.query(list.getListTableName()
          , MoviesTable.columnNames, MovieColumn.COLUMN_ID.name + " = ?"
          , new String[]{movieId + ""}
          , null, null, null);
      cursor.moveToFirst();
      try {
        // If more than one row matches, only a warning is logged, and the first row is still
        // returned.
        if (cursor.getCount() > 1) {
          Log.w("MovieDAO", "getMovie by ID: Invalid count of rows");
        }

        // If no row matches, the cursor is already after the last row after moveToFirst, and null
        // is returned.
        if (cursor.isAfterLast()) {
          return null;
        } else {
          final Movie movie = readMovie(cursor);
          movie.setSourceList(list);
          return movie;
        }
      } finally {
        cursor.close();
        if (db != null && db.isOpen()) {
          db.close();
        }
      }
    }
  }

  /**
   * Works like getMovieById but selects by the TMDB id column. The returned movie has no source
   * list set.
   */
  public Movie getMovieByTmdbId(int tmdbId, String listTableName) {
    synchronized (dbHelper) {
      final SQLiteDatabase db = dbHelper.getReadableDatabase();
      final Cursor cursor = db.query(listTableName, MoviesTable.columnNames
          , MovieColumn.COLUMN_TMDB_ID.name + " = ?", new String[]{tmdbId + ""}
          , null, null, null);
      cursor.moveToFirst();
      try {
        if (cursor.getCount() > 1) {
          Log.w("MovieDAO", "getMovie by TMDB ID: Invalid count of rows");
        }

        if (cursor.isAfterLast()) {
          return null;
        } else {
          return readMovie(cursor);
        }
      } finally {
        cursor.close();
        if (db != null && db.isOpen()) {
          db.close();
        }
      }
    }
  }

  public List<Movie> getMovies(final ListEntity list) {
    synchronized (dbHelper) {
      final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
      try {
        // Delegates to loadMovies while the lock is held, and closes the database once the list
        // has been read.
        return MovieDao.loadMovies(db, list);
      } finally {
        if (db != null && db.isOpen()) {
          db.close();
        }
      }
    }
  }

  public void saveMovie(Movie movie, ListEntity list) throws MovieStoreException {
    // A null list skips the save without any error.
    if(list != null) {
      synchronized (dbHelper) {
        // Recounting inside the same lock means the limit check below sees the counts of all
        // tables, including rows removed by earlier deletes.
        refreshMovieCounter();
        final SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // Only a negative id marks the movie as new for this check. With a page size of 50 and 50
        // stored movies, 50 + 1 > 50, so checkUnlocker runs and may throw before anything is
        // written.
        if (movie.getId() < 0 && ImportCounter.getCount() + 1 > AppSettings.getDefaultPageSize()) {
          checkUnlocker();
        }
        try {
          MovieDao.persistMovies(Arrays.asList(movie), writableDatabase, list);
        } finally {
          if (writableDatabase != null && writableDatabase.isOpen()) {
            writableDatabase.close();
          }
        }
      }
    }
  }

  public void moveMovie(Movie movie, String oldListTableName, ListEntity newList) throws MovieStoreException {
    // The delete deactivates the counter, so the save below recounts without the removed row.
    // Setting the id to -1 makes persistMovies insert a fresh row with a new id in the target
    // table. If newList is null, the movie is only deleted.
    deleteMovie(movie.getId(), oldListTableName);
    movie.setId(-1);
    saveMovie(movie, newList);
  }

  public void saveMovies(List<Movie> movies, ListEntity list) throws MovieStoreException {
    synchronized (dbHelper) {
      refreshMovieCounter();
      final SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
      if (Threshold.reachesLimit(Log.DEBUG)) {
        Log.d("MovieDAO", "persist. liczba=" + ImportCounter.getCount());
      }
      // Counts the movies with a negative id, since only these add to the stored total.
      int counter = 0;
      for (Movie movie : movies) {
        counter = movie.getId() < 0 ? counter + 1 : counter;
      }
      // For example, 48 stored movies plus 3 new ones against a page size of 50 gives 51 > 50, so
      // the unlocker is checked once for the whole batch. Until the check passes, none of the
      // batch is written.
      if (ImportCounter.getCount() + counter > AppSettings.getDefaultPageSize()) {
        checkUnlocker();
      }
      try {
        MovieDao.persistMovies(movies, writableDatabase, list);
      } finally {
        if (writableDatabase != null && writableDatabase.isOpen()) {
          writableDatabase.close();
        }
      }
    }
  }

  /**
   * Returns the number of deleted rows, which is 0 when no row has that id. SQLite exceptions are
   * not caught here and reach the caller.
   */
  public int deleteMovie(int movieId, String listTable){
    if (Threshold.reachesLimit(Log.DEBUG)) {
      Log.d("MovieDAO", "delete movie from list=" + listTable + " , movie= movieId=" + movieId);
    }
    synchronized (dbHelper) {
      // The counter is deactivated even when no row matches, so the next save always recounts.
      ImportCounter.deactivate();
      final SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
      try {
        return writableDatabase.delete(listTable, MovieColumn.COLUMN_ID.name + " = ?", new String[]{movieId+""});
      } finally {
        if (writableDatabase != null && writableDatabase.isOpen()) {
          writableDatabase.close();
        }
      }
    }
  }

}
