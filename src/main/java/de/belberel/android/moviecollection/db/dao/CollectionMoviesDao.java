/*
 * Keeps the list of movies that belong to a collection in the collections_movies table. Saving
 * replaces the whole set of rows for a collection: it deletes the old rows and inserts one row per
 * movie. Loading turns each row back into a lightweight Movie. Both methods use a database the
 * caller supplies and leave it open.
 */
package de.belberel.android.moviecollection.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.db.entities.Collection;
import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.tables.CollectionsMoviesTable;
import de.belberel.android.moviecollection.db.tables.CollectionsMoviesTable.CollectionsMoviesColumn;

import java.util.ArrayList;
import java.util.List;

public class CollectionMoviesDao {

    /**
     * Only the TMDB id, title, poster and year come from the row. The id is set to -1 and the
     * format and extended format to OTHER and NONE, so those fields carry fixed values rather than
     * stored ones.
     */
    private static Movie toMovie(Cursor cursor, int id) {
        Movie movie = Movie.Builder.getInstance()
                .withId(-1)
                .withTmdbId(cursor.getInt(CollectionsMoviesColumn.COLUMN_MOVIE_TMDB_ID.index))
                .withTitle(cursor.getString(CollectionsMoviesColumn.COLUMN_TITLE.index))
                .withPosterPath(cursor.getString(CollectionsMoviesColumn.COLUMN_POSTER_PATH.index))
                .withFormatId(MediumFormat.OTHER.id)
                .withExtendedFormats(ExtendedFormat.NONE.id)
                .withYear(cursor.isNull(CollectionsMoviesColumn.COLUMN_RELEASE_DATE.index) ? null : cursor.getInt(CollectionsMoviesColumn.COLUMN_RELEASE_DATE.index))
                .withCollectionId(id)
                .create();
        return movie;
    }

    /**
     * Returns an empty list, not null, when nothing matches. Any exception while reading rows is
     * logged and the rows read so far are returned, and the cursor is closed either way.
     */
    public static List<Movie> loadMovies(int collectionId, SQLiteDatabase readableDatabase) {
        List<Movie> movies = new ArrayList<Movie>();
        Cursor cursor;

        cursor = readableDatabase.query(
                "collections_movies",
                CollectionsMoviesTable.columnNames,
                CollectionsMoviesColumn.COLUMN_COLLECTION_ID + " = ?",
                new String[]{String.valueOf(collectionId)},
                null,
                null,
                null
        );

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                movies.add(toMovie(cursor, collectionId));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("CollectionMoviesDAO", "error", e);
        } finally {
            cursor.close();
        }


        return movies;
    }

    public static void saveMovies(Collection collection, SQLiteDatabase writeableDatabase) {
        // Deleting first makes the insert loop a full replacement. Movies dropped from the
        // collection lose their rows, and an empty movie list leaves the collection with no rows.
        writeableDatabase.delete(
                "collections_movies",
                CollectionsMoviesColumn.COLUMN_COLLECTION_ID + " = ?",
                new String[]{"" + collection.getId()});
        for (Movie movie : collection.getMovies()) {
            ContentValues values = new ContentValues(CollectionsMoviesTable.columnNames.length - 1);
            values.put(CollectionsMoviesColumn.COLUMN_COLLECTION_ID.name, collection.getId());
            values.put(CollectionsMoviesColumn.COLUMN_MOVIE_TMDB_ID.name, movie.getTmdbId());
            // TextUtils.isEmpty treats null and the empty string alike, so a custom title is
            // stored only when it has text; otherwise the regular title is used.
            values.put(CollectionsMoviesColumn.COLUMN_TITLE.name, TextUtils.isEmpty(movie.getCustomTitle()) ? movie.getTitle() : movie.getCustomTitle());
            values.put(CollectionsMoviesColumn.COLUMN_POSTER_PATH.name, movie.getPosterPath());
            values.put(CollectionsMoviesColumn.COLUMN_RELEASE_DATE.name, movie.getReleaseDateYear() != null ? movie.getReleaseDateYear() : null);

            Log.d("CollectionMoviesDAO", "persist collection movie: " + movie.getTitle());
            writeableDatabase.insertWithOnConflict("collections_movies", null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

}
