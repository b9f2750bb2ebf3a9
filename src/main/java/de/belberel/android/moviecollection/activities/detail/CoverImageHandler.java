/*
 * Loads a medium's poster into the cover view of the details screen, either from a local file or
 * from a URL supplied by the media repository. The constructor fixes the cover size and the loader
 * options once. bind resolves the path and skips reloading when it equals the path already shown.
 * When no path can be resolved, it sets a no-cover background whose size depends on the screen
 * orientation. In portrait with animation on, the cover container fades in and the poster's
 * dominant color is passed to the activity as a backdrop. The activity, image view and container
 * are all held weakly.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.DetailsBaseActivity;
import de.belberel.android.moviecollection.activities.listeners.PosterClickListener;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.ui.FadeInImageListener;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads the poster of a medium into the cover view of the details screen.
 */
public class CoverImageHandler {

    private final WeakReference<DetailsBaseActivity> activityRef;

    private final DisplayImageOptions imageOptions;

    private final WeakReference<ImageView> imageViewRef;

    private final WeakReference<View> layoutRef;

    /**
     * The last path handed to the image loader, with file paths already prefixed; it is null until
     * the first load, so the first bind with a resolvable poster always loads.
     */
    private String currentPosterPath = null;

    public CoverImageHandler(DetailsBaseActivity activity, int coverWidth, ImageView imageView, FrameLayout coverContainerLayout) {
        // The height is 1.45 times the width, rounded; for example, a width of 200 gives a height
        // of 290.
        int coverHeight = (int) Math.round(coverWidth * 1.45);
        this.activityRef = new WeakReference<>(activity);
        this.imageViewRef = new WeakReference<>(imageView);
        this.layoutRef = new WeakReference<>(coverContainerLayout);
        int fallbackImage = AppSettings.getLoadingCoverResId(coverWidth);
        // The same fallback resource is shown while loading and on failure. Decoded bitmaps are
        // cached on disk only, not in memory, and RGB_565 uses two bytes per pixel.
        this.imageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(fallbackImage)
                .showImageOnFail(fallbackImage)
                .cacheInMemory(false).cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).build();
        if (imageView != null) {
            // The cast requires the image view to sit inside a FrameLayout.
            FrameLayout.LayoutParams coverLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            coverLayoutParams.width = coverWidth;
            coverLayoutParams.height = coverHeight;
            imageView.setLayoutParams(coverLayoutParams);
        }
    }

    public String getCurrentPosterPath() {
        return currentPosterPath;
    }

    public void bind(final Medium medium, ImageLoader imageLoader, boolean animate) {
        int orientation = activityRef.get().getResources().getConfiguration().orientation;
        boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

        String posterPath = medium.getPosterPath();
        if (!TextUtils.isEmpty(posterPath)) {
            boolean isFilePath = medium.isPosterFilePath();
            String adjustedPosterPath1 = isFilePath ? medium.getPosterPathToFile() : MCContext.getMediaRepository()
                    .getPosterUrl(medium.getPosterPath(), activityRef.get());
            if (adjustedPosterPath1 != null) {
                String adjustedPosterPath = isFilePath ? "file://" + adjustedPosterPath1 : adjustedPosterPath1;
                if (!adjustedPosterPath.equals(currentPosterPath)) {
                    currentPosterPath = adjustedPosterPath;
                    // In portrait with animation on, the container starts transparent and the
                    // listener fades it in; in every other case it is fully opaque at once.
                    layoutRef.get().setAlpha(portrait && animate ? 0 : 1);
                    // The listener exists only in that case. When it is null, the loader's fade
                    // displayer still runs, but no backdrop is set.
                    final FadeInImageListener listener =
                            animate && portrait ?
                                    new FadeInImageListener(layoutRef.get(), AnimationUtils
                                            .loadAnimation(activityRef.get(), R.anim.dim_reverse)) : null;

                    if (listener != null) {
                        listener.setCallback(new FadeInImageListener.BitmapCallback() {
                            @Override
                            public void onBitmapReady(Bitmap bitmap) {
                                Drawable newDrawable = null;

                                // tint the toolbar with the most common color of the poster
                                if (AppSettings.tintToolbarWithPoster) {
                                    final Palette palette = new Palette.Builder(bitmap).generate();
                                    final List<Palette.Swatch> swatches = palette.getSwatches();

                                    Palette.Swatch mostPopulousSwatch = null;
                                    // The swatch with the highest pixel population wins, and on a
                                    // tie the earlier one is kept; an empty list leaves the result
                                    // null.
                                    for (Palette.Swatch swatch : swatches) {
                                        if (mostPopulousSwatch == null || swatch.getPopulation() > mostPopulousSwatch.getPopulation()) {
                                            mostPopulousSwatch = swatch;
                                        }
                                    }
                                    if (mostPopulousSwatch != null) {
                                        newDrawable = new ColorDrawable(mostPopulousSwatch.getRgb());
                                        // The color drawable starts fully transparent. setBackdrop
                                        // receives null when tinting is off or when no swatch is
                                        // found.
                                        newDrawable.setAlpha(0);
                                        Log.e("CoverImageHandler", "CoverImageHandler: trigger updateToolbarBackgroundDrawable");
                                    }
                                }

                                activityRef.get().setBackdrop(newDrawable);
                            }
                        });
                    }

                    imageLoader.displayImage(currentPosterPath, imageViewRef.get(), imageOptions, listener);
                }
            } else {
                // In portrait the configured cover width selects the no-cover image. Otherwise the
                // value of getPortraitColumnWidthFromScreen is passed as the width.
                int coverWidth = portrait ? AppSettings.coverWidth : AppSettings
                        .getPortraitColumnWidthFromScreen(activityRef.get().getWindowManager());
                int resId = AppSettings.getNoCoverResId(coverWidth);
                imageViewRef.get().setBackgroundResource(resId);
            }
            // The click listener is set whether the poster loaded or the no-cover image was used;
            // an empty poster path leaves any earlier listener in place.
            imageViewRef.get().setOnClickListener(new PosterClickListener(activityRef.get(), medium));
        }
    }
}
