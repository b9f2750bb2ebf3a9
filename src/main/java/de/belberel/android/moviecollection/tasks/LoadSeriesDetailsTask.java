/*
 * Fetches a series' details in the background for the id passed first, caches a copy and passes
 * the result to the subclass's showSeries on the UI thread. The flow mirrors the season task: a
 * please-wait message before, loadSeries on the worker thread, and deliverSeries afterwards, which
 * dismisses the message before anything else.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.util.AppSettings;

import java.net.ConnectException;

import org.json.JSONException;

public abstract class LoadSeriesDetailsTask extends AsyncTask<Integer, Integer, Series> {

	private final BaseMovieActivity activity;

	public LoadSeriesDetailsTask(BaseMovieActivity activity) {
		this.activity = activity;
	}

	public abstract void showSeries(Series series);

	/**
	 * Connection and parsing failures are logged and turned into null, which deliverSeries then
	 * ignores.
	 */
	protected Series loadSeries(Integer... params) {
		int seriesId = params[0];
		try {
			return activity.getImageUrlProvider().fetchSeries(seriesId, AppSettings.locale);
		} catch (ConnectException e) {
			Log.e("LoadSeriesDetailsTask", "Connection problem", e);
		} catch (JSONException e) {
			Log.e("LoadSeriesDetailsTask", "Error occurred during parsing of response.", e);
		}
		return null;
	}

	protected void deliverSeries(Series series) {
		activity.dismissProgress();
		try {
			if (!isCancelled() && series != null) {
				// The cache receives the result of cloneMedium rather than the object handed to
				// showSeries, and only for a non-null result of a task that was not cancelled.
				CacheManager.putSeries(series.cloneMedium());
				showSeries(series);
			}
		} catch (Exception e) {
			Log.e("LoadSeriesDetailsTask", "onPostExecute", e);
		}
	}

	@Override
	protected Series doInBackground(Integer... params) {
		return loadSeries(params);
	}

	@Override
	protected void onPostExecute(Series series) {
		deliverSeries(series);
	}

	@Override
	protected void onPreExecute() {
		activity.showProgressMessage(activity.getString(R.string.dialog_please_wait), false);
	}

}
