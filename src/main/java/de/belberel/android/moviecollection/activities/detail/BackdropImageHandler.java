/*
 * Shows a medium's backdrop images in an ImageView, cycling through several of them. The medium's
 * stored backdrop string is converted to a set of paths. One path is shown once, while several are
 * rotated every 5000 ms by a BackdropRotator that reposts itself on the view and walks a shared
 * iterator. In portrait, a medium without backdrops gets a blurred copy of its cover instead.
 * currentBackdropPath lets showMedium recognise a repeat call for the same medium, and stop
 * cancels rotation.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belberel.android.image.StackBlur;
import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.activities.listeners.ShowImageClickListener;
import de.belberel.android.moviecollection.converter.StringSetConverter;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.util.AppSettings;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

public class BackdropImageHandler {

    private final WeakReference<Activity> activityRef;
    private final WeakReference<ImageView> imageViewRef;
    /**
     * Backdrops are cached on disk only and fade in slowly, over 2000 ms.
     */
    private final DisplayImageOptions imageOptions;

    /**
     * Only created in portrait; it is null otherwise, so every use is guarded. It is kept pointed
     * at the backdrop currently shown.
     */
    private ShowImageClickListener clickListener;
    private Set<String> backdropPaths;
    private WeakReference<ImageLoader> imageLoaderRef;
    private BackdropRotator rotator;
    /**
     * Holds either the medium's raw backdrop storage string or, for the blurred fallback, the
     * cover URL; showMedium compares against it.
     */
    private String currentBackdropPath = null;
    /**
     * Rotation position within backdropPaths; set to null for each new medium so rotation restarts
     * at the first path.
     */
    private Iterator<String> pathIterator = null;

    public BackdropImageHandler(final Activity activity, final ImageView imageView, final boolean isPortrait) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        this.imageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(2000))
                .build();

        // In portrait the backdrop's height is set to AppSettings.thumbWidth, and tapping it opens
        // the current image through the click listener.
        if (isPortrait && imageView != null) {
            final FrameLayout.LayoutParams backdropLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            backdropLayoutParams.height = AppSettings.thumbWidth;
            imageView.setLayoutParams(backdropLayoutParams);
            clickListener = new ShowImageClickListener(activity);
            imageView.setOnClickListener(clickListener);
        }
    }

    /**
     * Requires a non-empty backdropPaths. A null or exhausted iterator restarts from the
     * beginning, so paths {a, b, c} show a, b, c, a, and so on.
     */
    private void showNextBackdrop(final ImageLoader imageLoader) {
        if (pathIterator == null || !pathIterator.hasNext()) {
            pathIterator = backdropPaths.iterator();
        }
        final String next = pathIterator.next();
        if (clickListener != null) {
            clickListener.setImagePath(next);
        }
        // A null URL skips the display, but a rotation is still scheduled.
        final String backdrop = MCContext.getMediaRepository().getBackdropUrl(next, false, activityRef.get());
        if (backdrop != null) {
            imageLoader.displayImage(backdrop, imageViewRef.get(), imageOptions);
        }
        // The previous rotator is cancelled before the new one is posted, so only one rotation
        // chain stays active.
        stop();

        rotator = new BackdropRotator();
        imageViewRef.get().postDelayed(rotator, 5000);
    }

    /**
     * The cover is blurred with radius 8 before display and is not cached anywhere. If blurring
     * runs out of memory, the unblurred cover is shown.
     */
    private void showBlurredBackdrop(final ImageLoader imageLoader, final String coverPath) {
        final DisplayImageOptions blurredOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .preProcessor(new com.nostra13.universalimageloader.core.process.BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        try {
                            bitmap = StackBlur.blur(activityRef.get(), bitmap, 8);
                        } catch (OutOfMemoryError error) {
                            // Keep the unblurred bitmap
                        }
                        return bitmap;
                    }
                }).build();

        imageLoader.displayImage(coverPath, imageViewRef.get(), blurredOptions);
    }

    private boolean isPortrait() {
        return activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Only sets the cancel flag; an already-posted rotator still runs but does nothing and does
     * not repost.
     */
    public void stop() {
        if (rotator != null) {
            rotator.cancel();
        }
    }

    /**
     * A repeat call for the same medium counts when the backdrop string matches, or when there is
     * no backdrop and the cover URL matches. It then advances the rotation at once and restarts
     * the timer if several paths exist, which resumes rotation after stop. Any other medium resets
     * the state and starts over.
     */
    public void showMedium(final Medium medium, final ImageLoader imageLoader, final String coverUrl) {
        if (!TextUtils.isEmpty(medium.getBackdropPath()) && medium.getBackdropPath().equals(currentBackdropPath) ||
                TextUtils.isEmpty(medium.getBackdropPath()) && currentBackdropPath != null && currentBackdropPath.equals(coverUrl)) {
            if (rotator != null) {
                if (backdropPaths != null && backdropPaths.size() > 1) {
                    // Rotate next backdrop
                    showNextBackdrop(imageLoader);
                }
            }
        } else {
            if (TextUtils.isEmpty(medium.getBackdropPath()) && !TextUtils.isEmpty(coverUrl) && isPortrait()) {
                showBlurredBackdrop(imageLoader, coverUrl);
                currentBackdropPath = coverUrl;
            }
            // Store backdrop url's
            this.imageLoaderRef = new WeakReference<ImageLoader>(imageLoader);
            stop();
            pathIterator = null;
            backdropPaths = StringSetConverter.fromStorageString(medium.getBackdropPath());

            // Backdrops are shown only in portrait or when AppSettings.showBackdrop is on;
            // currentBackdropPath is updated only in that case.
            if (imageViewRef.get() != null && backdropPaths != null && !backdropPaths.isEmpty() && (isPortrait() || AppSettings.showBackdrop)) {
                currentBackdropPath = medium.getBackdropPath();
                if (backdropPaths.size() == 1) {
                    final String next = backdropPaths.iterator().next();
                    if (clickListener != null) {
                        clickListener.setImagePath(next);
                    }
                    final String backdrop = MCContext.getMediaRepository().getBackdropUrl(next, false, activityRef.get());
                    if (backdrop != null) {
                        imageLoader.displayImage(backdrop, imageViewRef.get(), imageOptions);
                    }
                } else if (backdropPaths.size() > 1) {
                    showNextBackdrop(imageLoader);
                }
            }
        }
    }

    /**
     * Runs once per post and reposts itself; the cancelled flag is the only way to end the chain.
     */
    private class BackdropRotator implements Runnable {

        private boolean cancelled = false;

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            if (!cancelled) {
                try {
                    // Wraps to the start of the set when the iterator is exhausted.
                    if (!pathIterator.hasNext()) {
                        pathIterator = backdropPaths.iterator();
                    }
                    final String next = pathIterator.next();
                    if (clickListener != null) {
                        clickListener.setImagePath(next);
                    }
                    final String backdrop = MCContext.getMediaRepository().getBackdropUrl(next, false, activityRef.get());
                    if (backdrop != null) {
                        imageLoaderRef.get().displayImage(backdrop, imageViewRef.get(), imageOptions);
                    }
                    if (backdropPaths.size() > 1) {
                        // Reposts the rotator currently held in the field, not necessarily this
                        // instance.
                        imageViewRef.get().postDelayed(rotator, 5000);
                    }
                } catch (Exception ex) {
                    Log.e("BackdropImageHandler", "error init rotator", ex);
                }
            }
        }
    }
}
