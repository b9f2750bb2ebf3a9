/*
 * Loads a public movie list category page by page in the background and publishes the filtered
 * movies to the shared current medium list. doInBackground hands off to loadList on a worker
 * thread, and onPostExecute calls deliverResult on the UI thread. deliverResult lets the subclass
 * render the list through showList, then the activity dismisses its progress and refreshes. The
 * connectionError field is written by loadList and read afterwards by deliverResult to decide
 * whether to show a connection alert.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.ListCategory;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMoviePage;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMovieResult;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class LoadPublicListTask extends AsyncTask<Object, Integer, Boolean> {

	private final MediumListActivity activity;
	private final int listId;
	/**
	 * Set only for JSON parsing and connection failures; any other exception leaves it false, so
	 * no alert is shown for it.
	 */
	private boolean connectionError = false;

	public LoadPublicListTask(MediumListActivity activity, int listId) {
		this.activity = activity;
		this.listId = listId;
	}

	public abstract void showList(boolean pagesEnd);

	/**
	 * Returns true only when the cached page had already reached its total page count, so nothing
	 * was fetched. Example: a cached page 2 of 3 fetches page 3 and returns false; the next call
	 * finds 3 of 3 and returns true.
	 */
	protected Boolean loadList(Object... params) {
		boolean pagesEnd = false;

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		try {
			ListCategory listCategory = ListCategory.fromCode(listId);
			if (listCategory != null) {
				// the first call loads the first page, later calls append the next page to the cached one
				SearchMoviePage nextPage = CacheManager.getPublicPage(listCategory);
				if (nextPage == null) {
					nextPage = MCContext.getMediaRepository().fetchPage(listCategory, -1);
					CacheManager.putPublicPage(listCategory, nextPage);
				} else {
					if (nextPage.getPage() < nextPage.getTotalPages()) {
						SearchMoviePage theNextPage = MCContext.getMediaRepository().fetchPage(listCategory, nextPage.getPage() + 1);
						if (nextPage.getResults() != null && theNextPage != null && theNextPage.getResults() != null) {
							nextPage.getResults().addAll(theNextPage.getResults());
						}

						// Advanced even when the fetched page was null, so that page number is not
						// requested again.
						nextPage.setPage(nextPage.getPage() + 1);
					} else {
						pagesEnd = true;
					}
				}

				// A missing or empty page leaves the current medium list unchanged.
				if (nextPage != null && !nextPage.isEmpty()) {
					List<SearchMovieResult> results = nextPage.getResults();

					List<Medium> entityList = new ArrayList<Medium>();
					// Rebuilds from all accumulated results, not only the new page; adult entries
					// and entries with an empty poster path are dropped.
					for (SearchMovieResult searchMovieResult : results) {
						if (!searchMovieResult.isAdult() && !TextUtils.isEmpty(searchMovieResult.getPosterPath())) {
							entityList.add(new Movie(searchMovieResult));
						}
					}
					CurrentMediumList.getInstance().setMediums(entityList);
				}
			} else {
				Log.w("PublicListDataLoaderTas", "Public list is null: listId=" + listId);
			}
		} catch (JSONException e) {
			connectionError = true;
			Log.w("PublicListDataLoaderTas", e);
		} catch (ConnectException e) {
			connectionError = true;
			Log.w("PublicListDataLoaderTas", e);
		} catch (Exception e) {
			Log.e("PublicListDataLoaderTas", "Error", e);
			Crashlytics.logException(e);
		}

		return pagesEnd;
	}

	protected void deliverResult(Boolean pagesEnd) {
		showList(pagesEnd);
		activity.dismissProgress();
		activity.refreshView();

		if (connectionError) {
			activity.showCrouton(R.string.toast_connection_problem, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		return loadList(params);
	}

	@Override
	protected void onPostExecute(Boolean pagesEnd) {
		deliverResult(pagesEnd);
	}

}
