package de.belberel.android.moviecollection.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.backup.StorageDirs;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.util.FormatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads an image from a URL into the shared pictures directory under "MovieCollection", using
 * the image loader library's BaseImageDownloader for the stream. The outputFile field is set in
 * the background and read afterwards on the UI thread to report the stored path and size. A
 * progress dialog covers the download and can be dropped and recreated through detach and attach.
 */
public class ImageDownloaderTask extends BaseActivityTask<String, Boolean, BaseMovieActivity> {

	private final ImageDownloader imageLoader;

	private ProgressDialog progressDialog;
	private File outputFile;

	public ImageDownloaderTask(final BaseMovieActivity activity) {
		super(activity);
		imageLoader = new BaseImageDownloader(activity);
	}

	/**
	 * Stores the image from the given url into a file of the storage directory
	 */
	protected Boolean downloadImage(final String... params) {
		// params[0] is the URL and params[1] the file name. Fewer than two params or an empty URL
		// returns false without touching storage.
		Boolean result = Boolean.FALSE;
		InputStream is = null;
		try {
			Log.d("ImageDownloaderTask", "startImageDownloaderTask");

			if (params != null && params.length >= 2 && !TextUtils.isEmpty(params[0])) {
				String url = params[0];
				String filename = params[1];

				Log.d("ImageDownloaderTask", "startImageDownloaderTask try to load:" + url);

				outputFile = resolveFile(filename);
				if (outputFile != null) {
					// A file that already exists counts as success and is not downloaded again.
					if (!outputFile.exists()) {
						is = imageLoader.getStream(params[0], null);

						FileOutputStream fos = new FileOutputStream(outputFile);
						boolean copied = false;
						try {
							copied = IoUtils.copyStream(is, fos, null);
						} finally {
							IoUtils.closeSilently(fos);
							// A partly written file is deleted, so a later run does not mistake it
							// for a finished download.
							if (!copied) {
								outputFile.delete();
							}
						}
						if (copied) {
							Log.i("ImageDownloaderTask", "File successfully stored:" + outputFile.getAbsolutePath());
							result = Boolean.TRUE;
						}
					} else {
						Log.i("ImageDownloaderTask", "File already exists:" + outputFile);
						result = Boolean.TRUE;
					}
				} else {
					Log.d("ImageDownloaderTask",
						"Could not write into file: " + (outputFile != null ? outputFile.getAbsolutePath() : "null"));
				}
			}
		} catch (IOException e) {
			Log.e("ImageDownloaderTask", "", e);
			result = Boolean.FALSE;
		} finally {
			IoUtils.closeSilently(is);
		}

		return result;
	}

	@Override public void detach() {
		dismissProgressDialog();
		super.detach();
	}

	@Override public void attach(final BaseMovieActivity activity) {
		start(activity);
	}

	public void start(final BaseMovieActivity activity) {
		super.attach(activity);
		showProgressDialog();
	}

	/**
	 * Returns null when the pictures directory is unavailable or does not exist; the directory is
	 * not created here.
	 */
	private static File resolveFile(final String fileName) {
		final File storageDir = StorageDirs.getPicturesDirectory("MovieCollection");
		Log.d("ImageDownloaderTask", "Storage dir:" + storageDir);

		File outputFile = null;
		if (storageDir != null && storageDir.exists()) {
			outputFile = new File(storageDir, fileName);
		}

		return outputFile;
	}

	private void showProgressDialog() {
		if (activity != null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activity.getString(R.string.loading));
			progressDialog.show();
		}
	}

	@Override protected void onPostExecute(final Boolean result) {
		onDownloadResult(result);
	}

	/**
	 * Shows the stored path with its formatted size, or an alert crouton if storing failed.
	 * Exceptions while showing, for example with no activity attached, are logged. The task is
	 * unregistered in finally.
	 */
	protected void onDownloadResult(final Boolean result) {
		super.onPostExecute(result);

		try {
			dismissProgressDialog();

			if (result) {
				// A true result is only returned after outputFile is set, so the "" and -1
				// fallbacks apply only if that changes.
				final String filePath = outputFile != null ? outputFile.getAbsolutePath() : "";
				final long fileSize = outputFile != null ? outputFile.length() : -1;

				new AlertDialog.Builder(activity).setTitle(R.string.toast_image_stored).setMessage(
					filePath + activity.getString(R.string.toast_file_size, FormatUtil.formatSize(fileSize)))
						.setPositiveButton(android.R.string.ok, null).create().show();
			} else {
				de.keyboardsurfer.android.widget.crouton.Crouton.showText(activity, R.string.toast_image_not_stored, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
			}
		} catch (Exception e) {
			Log.w("ImageDownloaderTask", "error", e);
		} finally {
			TaskRegistry.getInstance().unregister("ImageDownloaderTask");
		}
	}

	@Override protected Boolean doInBackground(final String... params) {
		return downloadImage(params);
	}

	/**
	 * IllegalArgumentException from dismissing a dialog whose window is gone is reported to
	 * analytics as non-fatal.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException ex) {
				final EasyTracker easyTracker = EasyTracker.getInstance(activity);
				easyTracker.send(MapBuilder.createException(new StandardExceptionParser(activity, null).getDescription
							(Thread.currentThread().getName(), ex), false).build());
			}
		}
	}

	@Override protected void onPreExecute() {
		super.onPreExecute();
		showProgressDialog();
	}
}
