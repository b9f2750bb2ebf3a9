package de.belberel.android.moviecollection.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.google.a.a.a.ah;
import com.google.a.a.a.z;

import de.belberel.android.moviecollection.R;

public class BrowserLauncher {

	public static void openUrl(final Activity activity, final String url, View view) {
		// The feedback fires before the launch, even if it fails. The view must not be null.
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			de.a.a.a.a.b.b(activity, R.string.toast_no_could_not_open_browser, de.a.a.a.a.f.a_4);
			com.google.a.a.a.l.a((Context) activity).a(z.a(new ah(activity, null)
					.a(Thread.currentThread().getName(), e), false).a());
		}
	}
}
