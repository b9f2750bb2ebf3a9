/*
 * Loads an actor's details and credits for a subclass callback, serving them from the cache when
 * both are there and otherwise fetching them in the background. load decides between the two
 * paths; on a cache miss it shows the progress bar and starts the task, so each instance can run
 * only once. doInBackground calls loadActor, and onPostExecute hands the result to deliver on the
 * UI thread.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.entities.Actor;
import de.belberel.android.moviecollection.net.tmdb.model.ActorCredits;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.Threshold;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public abstract class AbstractLoadActorTask extends AsyncTask<Actor, Void, Actor> {

    private static final String TAG = "AbstractLoadPersonDeta";

    public AbstractLoadActorTask() {
        super();
    }

    /**
     * Fetches the person without a locale and the credits with the app locale; a null credits
     * result still returns the person, but any exception, including the NullPointerException from
     * a null person with credits present, yields null.
     */
    public Actor loadActor(final Actor... params) {
        Actor actor = null;
        actor = params[0];
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v(TAG, "Actor not exists in DB. Load it from tmdb...");
        }
        Actor collaborator = null;
        try {
            collaborator = MCContext.getMediaRepository().loadPerson(actor.getId(), null);
            ActorCredits result = MCContext.getMediaRepository().loadPersonCredits(actor.getId(), AppSettings.locale);
            if (result != null) {
                collaborator.setCreditsResult(result);
                CacheManager.putActorCredits(result);
            }
        } catch (final Exception e) {
            Log.e(TAG, "Could not load actor details", e);
            collaborator = null;
        }
        return collaborator;
    }

    /**
     * Override this to perform an event on load finished.
     */
    public abstract void onActorLoaded(final Actor actor);

    public void load(final Actor actor, SmoothProgressBar progressBar) {
        // A null actor or an id of zero or below is ignored and no callback runs.
        if (actor != null && actor.getId() > 0) {
            Actor cachedActor = CacheManager.getActor(actor.getId());
            ActorCredits ac = CacheManager.getActorCredits(actor.getId());
            // Credits are cached separately from the actor, so they are attached to the cached
            // instance before deciding whether it is complete.
            if (cachedActor != null && ac != null) {
                cachedActor.setCreditsResult(ac);
            }
            if (cachedActor != null && cachedActor.getCreditsResult() != null) {
                onActorLoaded(cachedActor);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                execute(actor);
            }
        }
    }

    /**
     * Cancelled or failed loads give no callback, and exceptions from the subclass are logged
     * rather than thrown.
     */
    public void deliver(final Actor actor) {
        try {
            if (!isCancelled() && actor != null) {
                onActorLoaded(actor);
            }
        } catch (final Exception e) {
            Log.e(TAG, "onPostExecute", e);
        }
    }

    @Override
    public Actor doInBackground(final Actor... params) {
        return loadActor(params);
    }

    @Override
    public void onPostExecute(final Actor actor) {
        deliver(actor);
    }
}
