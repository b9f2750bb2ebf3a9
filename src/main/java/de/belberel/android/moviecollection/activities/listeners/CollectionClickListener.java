/*
 * Handles taps on a movie collection entry. With finishOnClick set, a tap just closes the current
 * activity. Otherwise the collection opens in CollectionActivity: its movies are used directly
 * when present, or fetched first through the media repository in an AsyncTask. The running flag is
 * set on entry and cleared by openCollection or the offline branch, so at most one open is in
 * flight.
 */
package de.belberel.android.moviecollection.activities.listeners;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.network.NetworkUtils;
import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.activities.CollectionActivity;
import de.belberel.android.moviecollection.db.entities.Collection;
import de.belberel.android.moviecollection.net.tmdb.model.CollectionResult;

import java.util.concurrent.atomic.AtomicBoolean;

public class CollectionClickListener implements View.OnClickListener {
    private final BaseMovieActivity activity;
    private final Collection collection;
    private final boolean finishOnClick;
    // prevents handling further clicks while one is being processed
    private final AtomicBoolean running = new AtomicBoolean(false);

    public CollectionClickListener(BaseMovieActivity parentActivity, Collection collection, boolean finishOnClick) {
        this.activity = parentActivity;
        this.collection = collection;
        this.finishOnClick = finishOnClick;
    }

    /**
     * Shared end point of both the cached path and the loaded path. A null or movie-less
     * collection shows an alert instead of navigating, and either way the running flag is released
     * so the next tap is accepted.
     */
    private void openCollection(Collection collection) {
        if (collection != null && collection.getMovies() != null && !collection.getMovies().isEmpty()) {
            Intent intent = new Intent(activity, CollectionActivity.class);
            intent.putExtra("collection", collection);
            activity.startActivity(intent);
        } else {
            activity.showCrouton(R.string.toast_no_movies_found, Style.ALERT);
        }
        running.set(false);
    }

    @Override
    public void onClick(View v) {
        if (finishOnClick) {
            activity.finish();
        } else if (running.compareAndSet(false, true)) {
            if (collection.getMovies() != null && !collection.getMovies().isEmpty()) {
                Log.d("CollectionOnClickListen", "Found collection details in cache");
                openCollection(collection);
            } else if (!NetworkUtils.isWifiConnected(activity) && !NetworkUtils.isMobileConnected(activity)) {
                activity.showCrouton(R.string.toast_no_internet_connection, Style.ALERT);
                running.set(false);
            } else {
                // Not loaded yet: the collection's movies are fetched from TMDB first.
                new AsyncTask<Integer, Void, Collection>() {
                    @Override
                    protected Collection doInBackground(Integer... ids) {
                        try {
                            CollectionResult result = MCContext.getMediaRepository().loadCollection(ids[0]);
                            // Any failure ends as null, and so does a null result. openCollection
                            // turns null into the no-movies alert.
                            return result != null ? new Collection(result) : null;
                        } catch (Exception e) {
                            Log.w("CollectionOnClickListen", "Could not load collection", e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Collection loaded) {
                        // onPostExecute runs on the UI thread, so openCollection can start the
                        // activity from here.
                        openCollection(loaded);
                    }
                }.execute(collection.getId());
            }
        }
    }
}
