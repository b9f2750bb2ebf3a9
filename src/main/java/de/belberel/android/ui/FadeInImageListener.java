package de.belberel.android.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Image loading listener that fades a view in once its image has loaded, and then hands the bitmap
 * to an optional callback. The view is expected to start transparent.
 */
public class FadeInImageListener extends SimpleImageLoadingListener {

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private final View view;
    private final Animation fadeIn;
    private BitmapCallback callback;

    /**
     * @param view   the view to fade in, often the container of the image view
     * @param fadeIn the animation that fades it in
     */
    public FadeInImageListener(final View view, final Animation fadeIn) {
        this.view = view;
        this.fadeIn = fadeIn;
    }

    public void setCallback(final BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLoadingComplete(final String imageUri, final View imageView, final Bitmap loadedImage) {
        view.setAlpha(1);
        view.startAnimation(fadeIn);
        if (callback != null && loadedImage != null) {
            callback.onBitmapReady(loadedImage);
        }
    }

    /**
     * Without an image the view is shown at once, so it does not stay transparent.
     */
    @Override
    public void onLoadingFailed(final String imageUri, final View imageView, final FailReason failReason) {
        view.setAlpha(1);
    }
}
