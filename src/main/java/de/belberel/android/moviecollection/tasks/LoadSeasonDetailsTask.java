/*
 * Fetches one season of a series in the background and hands it to the subclass's showSeason on
 * the UI thread. onPreExecute shows a please-wait message, doInBackground calls loadSeason, and
 * onPostExecute calls deliverSeason.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.util.AppSettings;

import java.net.ConnectException;

import org.json.JSONException;

public abstract class LoadSeasonDetailsTask extends AsyncTask<Integer, Integer, Season> {

	private final BaseMovieActivity activity;

	public LoadSeasonDetailsTask(BaseMovieActivity activity) {
		this.activity = activity;
	}

	public abstract void showSeason(Season season);

	/**
	 * Expects exactly two parameters, series id then season number; any other count returns null
	 * without a request. Connection and parsing failures are logged and also yield null.
	 */
	protected Season loadSeason(Integer... params) {
		Season season = null;
		if (params != null && params.length == 2) {
			int seriesId = params[0];
			int seasonNumber = params[1];
			try {
				season = activity.getImageUrlProvider().fetchSeason(seriesId, seasonNumber, AppSettings.locale);
			} catch (ConnectException e) {
				Log.e("LoadSeasonDetailsTask", "Connection problem", e);
			} catch (JSONException e) {
				Log.e("LoadSeasonDetailsTask", "Error occurred during parsing of response.", e);
			}
		}
		return season;
	}

	protected void deliverSeason(Season season) {
		// Dismissed first so the message goes away even when the task was cancelled, the season is
		// null or showSeason throws.
		activity.dismissProgress();
		try {
			if (!isCancelled() && season != null) {
				showSeason(season);
			}
		} catch (Exception e) {
			Log.e("LoadSeasonDetailsTask", "onPostExecute", e);
		}
	}

	@Override
	protected Season doInBackground(Integer... params) {
		return loadSeason(params);
	}

	@Override
	protected void onPostExecute(Season season) {
		deliverSeason(season);
	}

	@Override
	protected void onPreExecute() {
		activity.showProgressMessage(activity.getString(R.string.dialog_please_wait), false);
	}

}
