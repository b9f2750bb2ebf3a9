package de.belberel.android.moviecollection.util;

/**
 * The app's second Universal Image Loader, separate from the shared one, so that it can have its own
 * configuration (ImageLoaderHelper.getDiskLoader).
 */
public class ImageLoader extends DiskImageLoader {

	private static volatile ImageLoader instance;

	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader();
				}
			}
		}
		return instance;
	}
}
