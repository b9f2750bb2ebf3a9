package de.belberel.android.moviecollection.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.a.a.b.d_2;
import com.a.a.b.e_2;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.backup.StorageDirs;

import java.io.File;

public class ImageLoaderHelper {

	/**
	 * Returns the shared loader from d_2.a(). The warning and the configuration run only while b()
	 * reports false, so repeated calls skip both.
	 */
	public static d_2 getImageLoader(final Activity activity) {
		final d_2 imageLoader = d_2.a();
		if (!imageLoader.b()) {
			// Setup continues even when the warning dialog is shown.
			showSdCardWarning(activity);
			final int screenMinSide = AppSettings.getScreenMinSide(activity.getWindowManager());
			final int screenMaxSide = AppSettings.getScreenMaxSide(activity.getWindowManager());

			// The primary cache directory is paired with a reserve cache directory.
			@SuppressWarnings("deprecation")
			final com.a.a.a.a.a.b diskCache = new com.a.a.a.a.a.b(new File(StorageDirs.getCacheDir()), new File(
					StorageDirs.getReserveCacheDir()), new com.a.a.a.a.b.b());
			diskCache.a(80);
			diskCache.a(Bitmap.CompressFormat.JPEG);

			imageLoader.a(new e_2.a(activity).a(4)
					.a(screenMinSide, screenMaxSide).a().a(diskCache).b());
		}
		return imageLoader;
	}

	public static de.belberel.android.moviecollection.util.ImageLoader getDiskLoader(final Activity activity) {
		// This must run first so the shared loader is configured before its c() is handed to the
		// disk loader below.
		final d_2 imageLoader = getImageLoader(activity);
		final de.belberel.android.moviecollection.util.ImageLoader diskImageLoader = de.belberel.android.moviecollection.util.ImageLoader.getInstance();
		if (!diskImageLoader.b()) {
			showSdCardWarning(activity);

			// This cache uses the temp directory and has no reserve directory.
			@SuppressWarnings("deprecation")
			final com.a.a.a.a.a.b diskCache = new com.a.a.a.a.a.b(new File(StorageDirs.getTmpDir()), null,
					new com.a.a.a.a.b.b());
			diskCache.a(80);
			diskCache.a(Bitmap.CompressFormat.JPEG);

			diskImageLoader.a(new e_2.a(activity).a(4).a(diskCache).a(imageLoader.c())
					.b());
		}
		return diskImageLoader;
	}

	/**
	 * Shown only when external storage is not mounted. The dialog cannot be cancelled, and its OK
	 * button simply dismisses it.
	 */
	private static void showSdCardWarning(final Activity activity) {
		if (!StorageDirs.isExternalStorageMounted()) {
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setTitle(R.string.dialog_title_sd_card_not_writable);
			dialogBuilder.setMessage(R.string.dialog_msg_sd_card_not_writable);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dialogBuilder.setPositiveButton(R.string.ok, null);
			dialogBuilder.setCancelable(false);

			dialogBuilder.create().show();
		}
	}
}
