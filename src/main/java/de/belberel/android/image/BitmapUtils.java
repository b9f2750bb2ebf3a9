package de.belberel.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Saving and memory-saving decoding of bitmaps.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Writes the bitmap to the path: PNG when the path ends in ".png", JPEG at quality 90
     * otherwise.
     *
     * @return the path, or null when the file could not be written
     */
    public static String saveBitmap(final Bitmap bitmap, final String path) {
        final Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (bitmap.compress(format, 90, out)) {
                return path;
            }
        } catch (IOException e) {
            Log.e("BitmapUtils", "Could not save bitmap to " + path, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }

    /**
     * Decodes the image behind the uri, down-sampled by the largest power of two that still keeps
     * both sides at least at the requested size (no down-sampling for smaller images). A 2000x3000
     * image asked for at 500x700 is decoded at 500x750.
     *
     * @return the bitmap, or null when the data is no image
     */
    public static Bitmap decodeSampledBitmapFromUri(final int reqWidth, final int reqHeight, final Uri uri,
                                                    final Context context) throws FileNotFoundException, IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static int calculateInSampleSize(final int width, final int height, final int reqWidth,
                                             final int reqHeight) {
        int sampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0 && width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
