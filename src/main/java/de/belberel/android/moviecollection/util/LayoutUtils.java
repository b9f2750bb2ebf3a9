package de.belberel.android.moviecollection.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Layout measures and view captures.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * The height of the system status bar in pixels, or 0 when the system names none.
     */
    public static int getStatusBarHeight(final Context context) {
        final int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Draws the view into a new bitmap of its size. A view that has not been laid out yet is laid
     * out first, at the screen width and the height its content needs.
     */
    public static Bitmap captureView(final Context context, final View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
