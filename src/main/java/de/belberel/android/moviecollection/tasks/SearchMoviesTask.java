/*
 * Filters the in-memory current medium list by a text pattern on a background-priority thread,
 * then refreshes the activity's view and closes its progress indicator.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.filter.FilterBuilder;

public class SearchMoviesTask extends AsyncTask<String, Void, Void> {

	private final MediumListActivity activity;

	public SearchMoviesTask(MediumListActivity activity) {
		this.activity = activity;
	}

	protected Void runSearch(String... params) {
		Log.d("", "execute search:" + params[0]);

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		// Only the first parameter is used as the filter pattern.
		CurrentMediumList.getInstance().applyFilter(FilterBuilder.builder().byPattern(params[0]));

		return null;
	}

	protected void onSearchFinished(Void result) {
		// A cancelled task leaves both the view and the progress indicator untouched.
		if (!isCancelled()) {
			activity.refreshView();
			activity.dismissProgress();
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		return runSearch(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		onSearchFinished(result);
	}

	@Override
	protected void onPreExecute() {
	}
}
