/*
 * Fetches details for one IMDb id in the background and turns them into Ratings, which
 * onPostExecute hands to the subclass's onRatingsLoaded.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.db.entities.Ratings;
import de.belberel.android.moviecollection.web.omdb.OmdbDataResult;

/**
 * Task that loads movie rating details.
 */
public abstract class RatingsTask extends AsyncTask<String, Integer, Ratings> {
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Ratings doInBackground(String... params) {
		// Expects the IMDb id as the only parameter; any failure while fetching yields null.
		final String imdbId = params[0];
		Ratings ratings = null;
		try {
			OmdbDataResult omdbData = MCContext.getDetailsLoader().loadMovie(imdbId);
			if (omdbData != null) {
				ratings = new Ratings(omdbData);
			}
		} catch (Exception e) {
		}
		return ratings;
	}

	@Override
	protected void onPostExecute(final Ratings ratings) {
		onRatingsLoaded(ratings);
	}

	public abstract void onRatingsLoaded(final Ratings ratings);
}
