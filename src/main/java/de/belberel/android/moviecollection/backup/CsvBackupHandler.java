/*
 * Exports every movie in the movie lists of a backup container to a UTF-8 CSV file. The file gets
 * one header row of the configured column short names, then one row per movie. toCsvRow fills each
 * row from whichever known movie columns appear in the column list, and lists that are not movie
 * lists are skipped. Errors while writing are logged and reported as a false result instead of
 * being thrown.
 */
package de.belberel.android.moviecollection.backup;

import android.util.Log;

import au.com.bytecode.opencsv.CSVWriter;

import de.belberel.android.moviecollection.db.entities.BackupContainer;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.MovieList;
import de.belberel.android.moviecollection.db.tables.MoviesTable.MovieColumn;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsvBackupHandler extends BackupHandler  {
    
    /**
     * Short names in the order given to the constructor; they form the header row and decide which
     * movie fields go into each row.
     */
    private final List<String> columns = new ArrayList<>();
    
    /**
     * Constructor.
     * 
     * @param columns list with MediumList column names and their short names (used for cvs header)
     */
    public CsvBackupHandler(final List<Map.Entry<String, String>> columns){
        // Only each entry's value is kept; the keys are ignored.
        for (Map.Entry<String, String> column : columns){
            this.columns.add(column.getValue());
        }
    }
    
    private String[] toCsvRow(final Movie movie){
        // Sized to the column count; a slot stays null when its column name matches none of the
        // checks below.
        String[] result = new String[columns.size()];
        // pos advances only when a column matches, so the values are packed in the order of the
        // checks below.
        int pos = 0;

        if (columns.contains(MovieColumn.COLUMN_ID.name)){
            result[pos++] = String.valueOf(movie.getId());
        }
        if (columns.contains(MovieColumn.COLUMN_CUSTOM_NUMBER.name)){
            // Missing optional values become empty strings, so the cell is present but blank; the
            // title below is taken as it is.
            result[pos++] = (movie.getCustomId() != null ? String.valueOf(movie.getCustomId()) : "");
        }
        if (columns.contains(MovieColumn.COLUMN_TITLE.name)){
            result[pos++] = (movie.getTitle());
        }
        if (columns.contains(MovieColumn.COLUMN_TITLE_CUSTOM.name)){
            result[pos++] = (movie.getCustomTitle() != null ? movie.getCustomTitle() : "");
        }
        if (columns.contains(MovieColumn.COLUMN_GENRE.name)){
            result[pos++] = (movie.getGenres() != null ? movie.getGenres() : "");
        }
        if (columns.contains(MovieColumn.COLUMN_DURATION.name)){
            result[pos++] = (movie.getDuration() != null ? String.valueOf(movie.getDuration()) : "");
        }
        if (columns.contains(MovieColumn.COLUMN_YEAR.name)){
            result[pos++] = (movie.getReleaseDateYear() != null ? String.valueOf(movie.getReleaseDateYear()) : "");
        }
        if (columns.contains(MovieColumn.COLUMN_IMDB_ID.name)){
            result[pos++] = (movie.getImdbId() != null ? String.valueOf(movie.getImdbId()) : "");
        }
        if (columns.contains(MovieColumn.COLUMN_TMDB_ID.name)){
            // The TMDB id is guarded by hasTmdbId rather than by a null check.
            result[pos++] = (movie.hasTmdbId() ? String.valueOf(movie.getTmdbId()) : "");
        }
        if (columns.contains(MovieColumn.COLUMN_BARCODE.name)){
            result[pos++] = (movie.getBarcode() != null ? String.valueOf(movie.getBarcode()) : "");
        }
        if (columns.contains(MovieColumn.COLUMN_RATING.name)){
            result[pos++] = (movie.getRating() != null ? String.valueOf(movie.getRating()) : "");
        }
        if (columns.contains(MovieColumn.COLUMN_NOTE.name)){
            result[pos++] = (movie.getNote() != null ? String.valueOf(movie.getNote()) : "");
        }
        if (columns.contains(MovieColumn.COLUMN_LOCATION.name)){
            result[pos++] = (movie.getLocation() != null ? String.valueOf(movie.getLocation()) : "");
        }
        return result;
    }
    
    /**
     * Converts the movies within backupContainer to CSV format and writes them to the given file.
     * @param destinationFile the file to write to
     * @param backupContainer the container to save to cvs
     */
    @Override
    boolean writeContainer(final File destinationFile, final BackupContainer backupContainer) throws IOException {
        CSVWriter writer = null;
        try {
            // Explicit UTF-8, so non-ASCII titles are encoded the same whatever the platform
            // default is.
            writer = new CSVWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destinationFile), "UTF-8")));
            writer.writeNext(columns.toArray(new String[columns.size()]));
            for (de.belberel.android.moviecollection.db.entities.List list : backupContainer.getLists()) {
                // Only movie lists are cast and exported; other lists, and movie lists without
                // movies, add no rows.
                if (list.isMovieList()) {
                    MovieList movieList = MovieList.class.cast(list);
                    for (Movie movie : movieList.getMovies()) {
                        writer.writeNext(toCsvRow(movie));
                    }
                }
            }
            return true;
        }
        catch (Exception e1) {
            // Any exception, including one from the container or movie getters, yields false after
            // a debug log, and the partly written file stays on disk.
            Log.d("CsvBackupHandler", "error", e1);
            return false;
        }
        finally {
            if (writer != null) {
                // close can still throw IOException, which is why the method declares it.
                writer.close();
            }
        }
    }

    @Override
    public String getExtension() {
        return ".csv";
    }
}
