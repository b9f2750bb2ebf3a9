/*
 * Opens a URL in whatever app handles a view intent, after haptic feedback on the touched view; if
 * no app takes the intent, it shows an alert and reports the exception.
 */
package de.belberel.android.moviecollection.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.MapBuilder;

import de.belberel.android.moviecollection.R;

public class BrowserLauncher {

	public static void openUrl(final Activity activity, final String url, View view) {
		// view must not be null, since the feedback call runs before anything else.
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			de.keyboardsurfer.android.widget.crouton.Crouton.showText(activity, R.string.toast_no_could_not_open_browser, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
			// The false flag marks the reported exception as non-fatal, and the thread name goes
			// into its description.
			com.google.analytics.tracking.android.EasyTracker.getInstance((Context) activity).send(MapBuilder.createException(new StandardExceptionParser(activity, null)
					.getDescription(Thread.currentThread().getName(), e), false).build());
		}
	}
}
