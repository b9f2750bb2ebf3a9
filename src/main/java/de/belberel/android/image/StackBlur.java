package de.belberel.android.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes the average of its neighbours within the radius, weighted by
 * radius + 1 - distance (the "stack"), done once along the rows and once along the columns. Edge
 * pixels are repeated past the border.
 */
public final class StackBlur {

    private StackBlur() {
    }

    /**
     * @return a new blurred ARGB_8888 bitmap; the source itself when the radius is below 1
     */
    public static Bitmap blur(final Context context, final Bitmap source, final int radius) {
        if (radius < 1) {
            return source;
        }
        final int width = source.getWidth();
        final int height = source.getHeight();
        final int[] pixels = new int[width * height];
        final int[] rowsBlurred = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        blurLines(pixels, rowsBlurred, height, width, width, 1, radius);
        blurLines(rowsBlurred, pixels, width, height, 1, width, radius);

        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Blurs lineCount lines of the given length. Line n starts at n * lineStep, and neighbouring
     * pixels of a line are pixelStep apart.
     */
    private static void blurLines(final int[] in, final int[] out, final int lineCount, final int length,
                                  final int lineStep, final int pixelStep, final int radius) {
        final int divisor = (radius + 1) * (radius + 1);
        for (int line = 0; line < lineCount; line++) {
            final int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                for (int k = -radius; k <= radius; k++) {
                    final int pixel = in[start + Math.min(length - 1, Math.max(0, i + k)) * pixelStep];
                    final int weight = radius + 1 - Math.abs(k);
                    a += (pixel >>> 24) * weight;
                    r += ((pixel >> 16) & 0xff) * weight;
                    g += ((pixel >> 8) & 0xff) * weight;
                    b += (pixel & 0xff) * weight;
                }
                out[start + i * pixelStep] = (a / divisor) << 24 | (r / divisor) << 16 | (g / divisor) << 8 | b / divisor;
            }
        }
    }
}
