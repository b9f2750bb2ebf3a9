/*
 * Undo handler for deleted list entries. On tap it first puts the entries back into the in-memory
 * CurrentMediumList if that is the list they belong to, then refreshes the activity. It then
 * writes the entries back to the database in an AsyncTask through the movie or series DAO. After a
 * successful save the activity's onEntriesRestored callback is invoked; a MovieStoreException is
 * only logged.
 */
package de.belberel.android.moviecollection.activities.listeners;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Series;

import java.lang.ref.WeakReference;
import java.util.List;

public class RestoreDeletedClickListener implements View.OnClickListener {
    private final ListEntity listEntity;
    /**
     * Used as given: the same list is both appended to the in-memory list and handed to the
     * background save.
     */
    private final List<Medium> movies;
    private final WeakReference<MediumListActivity> activityRef;

    public RestoreDeletedClickListener(MediumListActivity mediumListActivity, ListEntity targetList,
            List<Medium> restoredMovies) {
        this.listEntity = targetList;
        this.movies = restoredMovies;
        // Weak reference. The restore paths skip the callback when the activity is gone by the time
        // the task finishes.
        activityRef = new WeakReference<MediumListActivity>(mediumListActivity);
    }

    /**
     * Called from restoreMovies and restoreSeries, which run inside doInBackground, so this
     * callback reaches the activity on the background thread.
     */
    private void onEntriesRestored() {
        final MediumListActivity activity = activityRef.get();
        if (activity != null) {
            activity.onEntriesRestored();
        }
    }

    private void restoreMovies(List<Movie> restoredMedia) {
        try {
            // The entries are saved under listEntity, the target list passed to the constructor.
            MCContext.getDatabase().getMovieDao().saveMovies(
                    restoredMedia,
                    listEntity);
            onEntriesRestored();
        } catch (MovieStoreException e) {
            Log.w("RestoreDeleteEntriesOn", "Could not restore deleted entires", e);
        }
    }

    private void restoreSeries(List<Series> restoredMedia) {
        try {
            MCContext.getDatabase().getSeriesDao().saveSeries(
                    restoredMedia,
                    listEntity);
            onEntriesRestored();
        } catch (MovieStoreException e) {
            Log.w("RestoreDeleteEntriesOn", "Could not restore deleted entires", e);
        }
    }

    @Override
    public void onClick(View v) {
        //if restored list equals currently loaded list -> restore entries in current list
        if (CurrentMediumList.getInstance().getCurrentList().getListTableName().equals(listEntity.getListTableName())) {
            // Entries restored into a different list skip this step and are only saved below.
            CurrentMediumList.getInstance().getMediums().addAll(movies);
            CurrentMediumList.getInstance().setMediums(CurrentMediumList.getInstance().getMediums());
            activityRef.get().refreshView();
        }

        //store deleted entries again
        new AsyncTask<List<? extends Medium>, Integer, Object>() {
            @Override
            protected Object doInBackground(List<? extends Medium>... params) {
                if (params != null && params.length >= 1) {
                    List<?> restoredMedia = params[0];
                    if (restoredMedia != null && !restoredMedia.isEmpty()) {
                        // The element type is taken from the first entry alone, so the list is
                        // treated as all movies or all series. Entries of neither type, or an
                        // empty list, save nothing and leave the callback uncalled.
                        if (restoredMedia.get(0) instanceof Movie) {
                            restoreMovies((List<Movie>) restoredMedia);
                        } else if (restoredMedia.get(0) instanceof Series) {
                            restoreSeries((List<Series>) restoredMedia);
                        }
                    }
                } else {
                    Log.w("RestoreDeleteEntriesOn", "Cannot restore deleted entries -> deleted list is empty");
                }
                return null;
            }
        }.execute(movies);

    }
}
