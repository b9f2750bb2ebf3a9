/*
 * Builds a send intent that shares an image file with a recommendation text for a movie, and lets
 * the user pick the target app through a chooser.
 */
package de.belberel.android.moviecollection.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.Movie;

public class ShareHelper {

	public static void shareMovie(final String filePath, final Movie movie, final Activity activity) {
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		// The custom title is used when it is non-empty, else the plain title; subject and text
		// both start with the same recommendation string.
		shareIntent.putExtra(
				Intent.EXTRA_SUBJECT,
				activity.getString(
						R.string.movie_recommendation,
						TextUtils.isEmpty(movie.getCustomTitle()) ? movie.getTitle() : movie.getCustomTitle()));
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
		shareIntent.putExtra(
				Intent.EXTRA_TEXT,
				activity.getString(
						R.string.movie_recommendation,
						TextUtils.isEmpty(movie.getCustomTitle()) ? movie.getTitle() : movie.getCustomTitle())
						+ "\n\n"
						+ activity.getString(R.string.powered_by_mc)
						+ ".\n\n"
						+ activity.getString(R.string.get_it_on_google_play)
						+ "\nhttps://play.google.com/store/apps/details?id=de.belberel.android.moviecollection");
		activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.dialog_title_recommend_movie)));
	}
}
