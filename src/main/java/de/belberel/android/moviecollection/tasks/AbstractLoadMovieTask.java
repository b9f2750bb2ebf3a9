package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.activities.detail.ReloadProgressBarHandler;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.util.AppSettings;

import java.net.ConnectException;
import java.util.Locale;

import org.json.JSONException;

/**
 * Loads a movie by TMDB id on a background thread. Subclasses receive the result through
 * onMovieLoaded on the UI thread.
 */
public abstract class AbstractLoadMovieTask extends AsyncTask<Integer, Void, Movie> {

    private static final String TAG = AbstractLoadMovieTask.class.getSimpleName();

    private final ReloadProgressBarHandler listener;

    public AbstractLoadMovieTask(final ReloadProgressBarHandler mProgressBar) {
        super();
        this.listener = mProgressBar;
    }

    @Override
    protected Movie doInBackground(final Integer... params) {
        int tmdbId = params[0];
        Log.v(TAG, "reloading movie data [tmdbId=" + tmdbId + "]...");
        try {
            Movie movie = null;
            movie = MCContext.getMediaRepository().loadMovie(tmdbId, AppSettings.locale);
            // If the localized record has no description and the locale is not English, a second
            // load with a null locale fills it in. Other fields stay localized.
            if (movie != null && TextUtils.isEmpty(movie.getDescription()) && AppSettings.locale != Locale.ENGLISH) {
                Movie movie2 = MCContext.getMediaRepository().loadMovie(tmdbId, null);
                if (movie2 != null) {
                    movie.setDescription(movie2.getDescription());
                }
            }
            return movie;
        } catch (final ConnectException connectException) {
            Log.e(TAG, "Connection problem", connectException);
        } catch (final JSONException jsonException) {
            Log.e(TAG, "Error occurred during parsing of response.", jsonException);
        }
        // Connection and parse errors yield null, which deliver skips. The progress bar is still
        // hidden.
        return null;
    }

    public abstract void onMovieLoaded(final Movie movie);

    /**
     * Method to load details for a given movie id.
     * 
     * @param id
     *            the TMDB-id of the movie to load from TMDB.
     */
    public void load(final Integer id) {
        // A null id does nothing. A cached movie is delivered synchronously, without a progress
        // bar or a background task.
        if (id != null) {
            if (CacheManager.hasMovie(id)) {
                Log.v(TAG, "found movie data in cache. reload skipped.");
                onMovieLoaded(CacheManager.getMovie(id));
            } else {
                if (listener != null) listener.show();
                // An AsyncTask instance can execute only once. A second uncached load on the same
                // task throws IllegalStateException.
                execute(id);
            }
        }
    }

    protected void deliver(final Movie result) {
        try {
            if (!isCancelled() && result != null) {
                onMovieLoaded(result);
            }
        } catch (final Exception e) {
            Log.e(TAG, "onPostExecute", e);
        }
        // The bar is hidden even when the task was cancelled, the result was null, or the callback
        // threw.
        if (this.listener != null) listener.hide();
    }

    @Override
    protected void onPostExecute(final Movie result) {
        deliver(result);
    }
}
