/*
 * Loads image URL results for a movie, series or season through the activity's image URL provider
 * in the background, with a loading message shown while it runs. The ImageType given at
 * construction decides how the Integer parameters are read and which provider call is made.
 * onPostExecute hides the progress message and passes the result to the subclass's onImageLoaded.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.net.tmdb.model.MovieImagesResult;

import java.net.ConnectException;

import org.json.JSONException;

public abstract class ImageLoadTask extends AsyncTask<Integer, Integer, MovieImagesResult> {
	public enum ImageType {
		MOVIE_COVER, MOVIE_BACKDROP, SERIES_COVER, SEASON_COVER;
	}

	private final BaseMovieActivity activity;
	private final ImageType imageType;

	public ImageLoadTask(BaseMovieActivity activity, ImageType imageType) {
		this.activity = activity;
		this.imageType = imageType;
	}

	@Override
	protected MovieImagesResult doInBackground(Integer... params) {
		MovieImagesResult imagesResult = null;
		try {
			switch (imageType) {
			case MOVIE_COVER:
			case MOVIE_BACKDROP: {
				// Cover and backdrop both use the movie images call, with params[0] as the movie
				// id.
				final int movieId = params[0];
				imagesResult = activity.getImageUrlProvider().loadMovieImages(movieId, null);
				break;
			}
			case SERIES_COVER: {
				final Integer seriesId = params[0];
				imagesResult = activity.getImageUrlProvider().loadSeriesImages(seriesId, null);
				break;
			}
			case SEASON_COVER: {
				final int seriesId = params[0];
				// Needs two parameters, series id and then season index, as in execute(seriesId,
				// 2); a missing one raises ArrayIndexOutOfBoundsException, which is logged and
				// leaves a null result.
				final int seasonIndex = params[1];
				imagesResult = activity.getImageUrlProvider().loadSeasonImages(seriesId, seasonIndex, null);
				break;
			}
			}
		} catch (ConnectException ce) {
			Log.e("LoadImagesTask", "Connection problem", ce);
		} catch (JSONException e) {
			Log.e("LoadImagesTask", "Error occurred during parsing of response.", e);
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e("LoadImagesTask", "Invalid parameters count.", e);
		}
		// Null after any of the three caught failures, so onImageLoaded has to accept null.
		return imagesResult;
	}

	@Override
	protected void onPostExecute(final MovieImagesResult result) {
		try {
			activity.dismissProgress();
			if (!isCancelled()) {
				// get() returns the result of the finished background work, the same value that
				// arrived as result.
				onImageLoaded(get());
			}
		} catch (Exception ex) {
			Log.e("LoadImagesTask", "onPostExecute", ex);
		}
	}

	public abstract void onImageLoaded(MovieImagesResult result);

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.showProgressMessage(activity.getString(R.string.loading), false);
	}
}
