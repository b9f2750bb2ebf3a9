/*
 * Looks up a movie by an IMDb id typed as text and shows the matching result list in the activity.
 * onPreExecute opens a progress dialog, doInBackground checks the id and queries the media
 * repository by external id, and onPostExecute passes the outcome, null included, to the activity
 * before closing the dialog.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.net.tmdb.model.MovieResultList;
import de.belberel.android.moviecollection.net.tmdb.TmdbUrls.ExternalSource;
import de.belberel.android.moviecollection.util.AppSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchEntityByImdbIdTask extends AsyncTask<String, Void, MovieResultList> {

	/**
	 * Anchored at both ends: two characters from the class [t|T], then 5 to 10 digits. Example:
	 * tt1234567 matches, while tt1234 has too few digits and is rejected.
	 */
	private static final Pattern IMDB_ID_PATTERN = Pattern.compile("^[t|T]{2}\\d{5,10}$");

	private final MediumListActivity activity;

	public SearchEntityByImdbIdTask(MediumListActivity activity) {
		this.activity = activity;
	}

	private static MovieResultList searchByImdbId(String id) {
		Log.d("SearchEntityByImdbIdTas", "found imdb id:" + id);

		MovieResultList resultList = null;
		try {
			resultList = MCContext.getMediaRepository().searchByExternalId(ExternalSource.IMDB, id, AppSettings.locale);
		} catch (Exception e) {
			Log.i("SearchEntityByImdbIdTas", "searchByImdbId", e);
		}
		return resultList;
	}

	/**
	 * Only the first parameter is checked; a non-matching string skips the network and yields
	 * null.
	 */
	protected MovieResultList lookup(String... params) {
		Matcher matcher = IMDB_ID_PATTERN.matcher(params[0]);
		return matcher.find() ? searchByImdbId(params[0]) : null;
	}

	protected void showResult(MovieResultList result) {
		try {
			if (!isCancelled()) {
				activity.showMovieResult(result);
			}
		} catch (Exception e) {
			Log.e("SearchEntityByImdbIdTas", "onPostExecute", e);
		}
		// dismissProgress runs even when cancelled or when showing the result threw.
		activity.dismissProgress();
	}

	@Override
	protected MovieResultList doInBackground(String... params) {
		return lookup(params);
	}

	@Override
	protected void onPostExecute(MovieResultList result) {
		showResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		activity.showProgress(activity.getString(R.string.title_movie_search),
				activity.getString(R.string.dialog_please_wait));
	}

}
