package de.belberel.android.moviecollection.util;

/**
 * The type of the app's second Universal Image Loader, the one ImageLoaderHelper.getDiskLoader
 * configures with its own disk cache in the temp directory (see {@link ImageLoader}).
 */
public class DiskImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {

	protected DiskImageLoader() {
	}
}
