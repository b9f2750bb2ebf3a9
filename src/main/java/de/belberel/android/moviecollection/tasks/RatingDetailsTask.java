package de.belberel.android.moviecollection.tasks;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.activities.detail.RatingsViewHandler;
import de.belberel.android.moviecollection.activities.detail.ReloadProgressBarHandler;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Ratings;
import de.belberel.android.moviecollection.util.Threshold;

/**
 * Task that loads movie rating details.
 */
public class RatingDetailsTask extends RatingsTask {
	private final RatingsViewHandler listener;
	private final ReloadProgressBarHandler callbacks;
	private Movie movie;

	public RatingDetailsTask(final RatingsViewHandler callback, final ReloadProgressBarHandler callbacks) {
		this.listener = callback;
		this.callbacks = callbacks;
	}

	/**
	 * Lookup order is cache, then database, then network. Cached ratings are used as they are.
	 * Database ratings are shown at once and refetched when older than a week, e.g. ratings stored
	 * 8 days ago trigger a new request.
	 */
	public void start(final Movie movie) {
		this.movie = movie;

		if (CacheManager.hasRatings(movie.getImdbId())) {
			if (Threshold.reachesLimit(Log.VERBOSE)) {
				Log.d("LoadRatingDetailsTask", "found ratings in cache");
			}
			onRatingsLoaded(CacheManager.getRatings(movie.getImdbId()));
		} else {
			Ratings ratings = null;
			try {
				ratings = MCContext.getDatabase().getRatingsDao().loadRatings(movie.getImdbId());
			} catch (Exception ce) {
				Log.w("LoadRatingDetailsTask", "error during loading", ce);
			}
			if (ratings != null) {
				onRatingsLoaded(ratings);
			}
			// A network request is made only when the movie has an imdb id.
			if (!TextUtils.isEmpty(movie.getImdbId())
					&& (ratings == null || ratings.getTimestamp() + DateUtils.WEEK_IN_MILLIS < System.currentTimeMillis())) {
				this.callbacks.show();
				execute(movie.getImdbId());
			}
		}
	}

	@Override
	public void onRatingsLoaded(final Ratings ratings) {
		// The movie is stored only when applyRatings reports a change and the list is not public.
		if (listener.bind(ratings, movie)) {
			if (!CurrentMediumList.getInstance().isPublicList()) {
				try {
					MCContext.getDatabase().getMovieDao().saveMovie(movie, movie.getSourceList());
				} catch (MovieStoreException e) {
					Log.e("LoadRatingDetailsTask", "handleResult", e);
				}
			}
		}
		// This runs on every call, including the early display of database ratings before the
		// refetch starts.
		this.callbacks.hide();
	}
}
