/*
 * Sets up two image loaders on first use: the library's shared loader with a disk cache in the
 * cache directory plus a reserve directory, and the app's own loader with a disk cache in the tmp
 * directory that shares the first loader's memory cache. Either setup first warns with a dialog
 * when external storage is not mounted.
 */
package de.belberel.android.moviecollection.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.backup.StorageDirs;

import java.io.File;

public class ImageLoaderHelper {

	/**
	 * Returns the shared loader from ImageLoader.getInstance(). The warning and the configuration run only while isInited()
	 * reports false, so repeated calls skip both.
	 */
	public static ImageLoader getImageLoader(final Activity activity) {
		final ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			showSdCardWarning(activity);
			// The two screen sides bound the size of images kept in the memory cache.
			final int screenMinSide = AppSettings.getScreenMinSide(activity.getWindowManager());
			final int screenMaxSide = AppSettings.getScreenMaxSide(activity.getWindowManager());

			@SuppressWarnings("deprecation")
			final UnlimitedDiskCache diskCache = new UnlimitedDiskCache(new File(StorageDirs.getCacheDir()), new File(
					StorageDirs.getReserveCacheDir()), new HashCodeFileNameGenerator());
			// Bitmaps written to this disk cache are stored as JPEG at quality 80.
			diskCache.setCompressQuality(80);
			diskCache.setCompressFormat(Bitmap.CompressFormat.JPEG);

			// denyCacheImageMultipleSizesInMemory keeps only one decoded size of each image in
			// memory; four threads load images.
			imageLoader.init(new ImageLoaderConfiguration.Builder(activity).threadPoolSize(4)
					.memoryCacheExtraOptions(screenMinSide, screenMaxSide).denyCacheImageMultipleSizesInMemory().diskCache(diskCache).build());
		}
		return imageLoader;
	}

	public static de.belberel.android.moviecollection.util.ImageLoader getDiskLoader(final Activity activity) {
		// This must run first so the shared loader is configured before its getMemoryCache() is handed to the
		// disk loader below.
		final ImageLoader imageLoader = getImageLoader(activity);
		final de.belberel.android.moviecollection.util.ImageLoader diskImageLoader = de.belberel.android.moviecollection.util.ImageLoader.getInstance();
		if (!diskImageLoader.isInited()) {
			showSdCardWarning(activity);

			// Unlike the shared loader's cache, this one has no reserve directory.
			@SuppressWarnings("deprecation")
			final UnlimitedDiskCache diskCache = new UnlimitedDiskCache(new File(StorageDirs.getTmpDir()), null,
					new HashCodeFileNameGenerator());
			diskCache.setCompressQuality(80);
			diskCache.setCompressFormat(Bitmap.CompressFormat.JPEG);

			diskImageLoader.init(new ImageLoaderConfiguration.Builder(activity).threadPoolSize(4).diskCache(diskCache).memoryCache(imageLoader.getMemoryCache())
					.build());
		}
		return diskImageLoader;
	}

	/**
	 * The dialog appears only when external storage is not mounted; it cannot be cancelled and
	 * closes through its OK button, which has no listener.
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
