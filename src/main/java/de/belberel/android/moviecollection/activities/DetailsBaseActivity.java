/*
 * Runs the shared detail screen for a medium and is subclassed by screens that supply the layout
 * through getLayoutResource. onCreate sets up an overlaid action bar and a status-bar-padded
 * toolbar, then builds a CoverImageHandler and a BackdropImageHandler on the layout's views. In
 * portrait, scrolling fades the action bar background (backdropDrawable) from alpha 0 to 255 over
 * the backdrop's height, moves the backdrop with a parallax offset and can slide the toolbar in.
 * backdropDrawable is shared by setBackdrop, the scroll listener and the lifecycle methods.
 * onResume re-applies the drawable and attaches drawableCallback so alpha changes reach the action
 * bar, and onStop detaches it again.
 */
package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.util.Log;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.detail.BackdropImageHandler;
import de.belberel.android.moviecollection.activities.detail.CoverImageHandler;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.LayoutUtils;
import de.belberel.android.moviecollection.util.ThemeStyles;
import de.belberel.android.ui.view.NotifyingScrollView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for all detail activities.
 */
public abstract class DetailsBaseActivity extends BaseMovieActivity {

    /**
     * Looked up in onCreate in every orientation and reset to the top in onResume, but only given
     * the scroll listener in portrait.
     */
    private NotifyingScrollView portraitScrollView;
    private CoverImageHandler coverHandler;
    private BackdropImageHandler backdropHandler;

    private ImageView backdropView = null;
    /**
     * Action bar background whose alpha follows the scroll position; it stays null until
     * setBackdrop stores a drawable.
     */
    private final AtomicReference<Drawable> backdropDrawable = new AtomicReference<>(null);

    /**
     * Maps the portrait scroll offset to backdrop alpha, backdrop parallax and toolbar slide-in,
     * then reports the result to onScrolled.
     */
    private NotifyingScrollView.OnScrollChangedListener scrollListener = new NotifyingScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(final ScrollView scrollView, final int x, int scrollY, final int oldX, final int oldY) {
            // Until a backdrop drawable exists, scrolling has no effect on the action bar or
            // toolbar.
            if (backdropDrawable.get() != null) {
                final int backdropHeight = backdropView.getHeight();

                final int alpha;
                if (scrollY < backdropHeight) {
                    // Negative overscroll is clamped to 0. Example: backdropHeight 400 and scrollY
                    // 100 give 100 / 400 * 255 = 63.75, truncated to alpha 63.
                    alpha = (int) ((float) Math.min(Math.max(scrollY, 0), backdropHeight) / backdropHeight * 255);
                    backdropDrawable.get().setAlpha(alpha);
                    // The backdrop view scrolls away with the page while its content is shifted
                    // back by half the distance, so the image moves at half speed. Integer
                    // division: scrollY 101 gives -50.
                    backdropView.scrollTo(0, -scrollY / 2); // Parallax scrolling of the backdrop
                } else {
                    // Once the backdrop is scrolled past, the bar is fully opaque and the parallax
                    // offset is left where it was.
                    alpha = 255;
                    backdropDrawable.get().setAlpha(255);
                }

                if (AppSettings.slideInToolbarOnScroll && getSupportActionBar() != null) {
                    int toolbarScrollRange = getSupportActionBar().getHeight();
                    // Example: a 56 px action bar at scrollY 20 gives offset 36, so 20 px of the
                    // toolbar show. From scrollY 56 onward the offset is 0 and the toolbar is
                    // fully in place.
                    int offset = toolbarScrollRange - scrollY;
                    toolbar.scrollTo(0, offset > 0 ? offset : 0);
                }

                // Subclasses receive the same alpha that was applied to the drawable.
                onScrolled(scrollY, alpha);
            }
        }
    };

    /**
     * Attached to backdropDrawable in onResume. Each invalidation, for example from setAlpha,
     * re-sets the drawable as action bar background so the new alpha shows.
     */
    private Drawable.Callback drawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(final Drawable who) {
            getSupportActionBar().setBackgroundDrawable(who);
        }

        // Scheduling requests are ignored; only invalidation is forwarded.
        @Override
        public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        }

        @Override
        public void unscheduleDrawable(final Drawable who, final Runnable what) {
        }

    };

    /**
     * Gets the inflater layout resource id.
     * @return The resource id.
     */
    public abstract int getLayoutResource();

    /**
     * Hook for subclasses, called only while a backdrop drawable is set; does nothing by default.
     */
    protected void onScrolled(final int scrollY, final int alpha) {
    }

    /**
     * A null id yields null. Below API 21 the Resources lookup is used, otherwise the Context
     * method.
     */
    @SuppressLint("NewApi")
    private Drawable loadDrawable(final Integer resId) {
        if (resId == null) {
            return null;
        } else if (Build.VERSION.SDK_INT < 21) {
            return getResources().getDrawable(resId);
        } else {
            return getDrawable(resId);
        }
    }

    /**
     * A null argument is replaced by the theme's action bar drawable, or by a ColorDrawable of the
     * theme's action bar colour, and the method recurses with that non-null value. A new drawable
     * starts fully transparent (alpha 0) until scrolling raises it.
     */
    public void setBackdrop(Drawable drawable) {
        if (drawable == null) {
            drawable = loadDrawable(ThemeStyles.getActionBarDrawable());
            if (drawable != null) {
                setBackdrop(drawable);
            } else {
                setBackdrop(new ColorDrawable(ThemeStyles.getActionBarColor(this)));
            }
        } else {
            // Identity comparison: passing the stored drawable again, as onResume does, keeps its
            // current alpha instead of resetting it to 0.
            if (drawable != null && drawable != backdropDrawable.get()) {
                drawable.setAlpha(0);
                backdropDrawable.set(drawable);
                getSupportActionBar().setBackgroundDrawable(backdropDrawable.get());
            }
        }
    }

    /**
     * Binds the medium to the UI.
     *
     * @param medium The medium object.
     */
    protected void bindMedium(final Medium medium) {
        // The cover is bound first so that getCurrentPosterPath returns this medium's poster. The
        // backdrop handler uses that path for a blurred fallback when the medium has no backdrop.
        coverHandler.bind(medium, imageLoader, true);

        final String coverUrl = coverHandler.getCurrentPosterPath();
        backdropHandler.showMedium(medium, imageLoader, coverUrl);

    }

    /**
     * From API 19 the toolbar grows by the status bar height and is padded down by the same
     * amount. Example: 56 px + 24 px gives 80 px with 24 px top padding, so its content sits below
     * the status bar.
     */
    @SuppressLint("NewApi")
    private void applyStatusBarPadding() {
        setupToolbar(false);
        if (Build.VERSION.SDK_INT >= 19) {
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.height = layoutParams.height + LayoutUtils.getStatusBarHeight(this);
            toolbar.setLayoutParams(layoutParams);
            toolbar.setPadding(0, LayoutUtils.getStatusBarHeight(this), 0, 0);
        }
    }

    /**
     * Portrait uses AppSettings.coverWidth; other orientations use getPortraitColumnWidthFromScreen.
     */
    protected int getContentWidth(final boolean isPortrait) {
        // Portrait uses AppSettings.coverWidth, otherwise the portrait column width computed from
        // the window.
        return isPortrait ? AppSettings.coverWidth : AppSettings.getPortraitColumnWidthFromScreen(getWindowManager());
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Orientation is captured once and decides listener wiring, content width and backdrop
        // sizing below.
        final boolean isPortrait = isPortrait();
        // Must precede setContentView; the overlay lets the content draw beneath the action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // An IllegalArgumentException from creation or inflation is logged, sent to Crashlytics
        // and to analytics with the app's package prefix, and the activity finishes. The early
        // return skips the view lookups below, which need the layout.
        try {
            super.onCreate(savedInstanceState);
            setContentView(getLayoutResource());
        } catch (IllegalArgumentException ex) {
            Log.e("ShowDetailsBaseActivity", "Error onCreate", ex);
            Crashlytics.logException(ex);
            EasyTracker.getInstance(this)
                    .send(MapBuilder.createException(new StandardExceptionParser(this, Arrays.asList(new String[]{"de.belberel.android"}))
                            .getDescription(Thread.currentThread().getName(), ex), false).build());
            finish();
            return;
        }

        applyStatusBarPadding();
        applyTransparentStatusBar();
        // A single space is set, so no visible title text is shown.
        getSupportActionBar().setTitle(" ");
        if (AppSettings.slideInToolbarOnScroll && toolbar != null) {
            // Starts the toolbar scrolled up by its full height, hidden, so the scroll listener
            // can slide it in.
            toolbar.scrollTo(0, getSupportActionBar().getHeight());
        }

        portraitScrollView = (NotifyingScrollView) findViewById(R.id.scrollViewDetailsPortrait);
        // In other orientations nothing reacts to scrolling.
        if (isPortrait) {
            portraitScrollView.setOnScrollChangedListener(scrollListener);
        }

        backdropView = (ImageView) findViewById(R.id.imgBackdrop);
        final int contentWidth = getContentWidth(isPortrait);
        coverHandler = new CoverImageHandler(this, contentWidth, (ImageView) findViewById(R.id.imgDetailCover),
                                             (FrameLayout) findViewById(R.id.imgDetailCoverWrapper));
        // In portrait the handler also resizes the backdrop view and makes it clickable.
        backdropHandler = new BackdropImageHandler(this, backdropView, isPortrait);
    }

    @Override
    protected void onDestroy() {
        // Drops view, listener, callback and drawable references once the activity is destroyed.
        super.onDestroy();
        if (backdropView != null) {
            backdropView.setOnClickListener(null);
        }
        backdropView = null;
        scrollListener = null;
        drawableCallback = null;
        backdropDrawable.set(null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels backdrop rotation while the activity is not in the foreground.
        backdropHandler.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Reset to the top to match the state re-applied below: the drawable keeps its alpha and
        // the toolbar is hidden again.
        portraitScrollView.scrollTo(0, 0);
        if (isPortrait) {
            // Guarantees a non-null drawable (theme fallback if none was set), so setCallback on
            // the next line has a target.
            setBackdrop(backdropDrawable.get());
            backdropDrawable.get().setCallback(drawableCallback);
            if (AppSettings.slideInToolbarOnScroll && toolbar != null) {
                toolbar.scrollTo(0, getSupportActionBar().getHeight());
            }
        } else {
            // Landscape shows no action bar background on the toolbar.
            toolbar.setBackgroundDrawable(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Detaches the callback and clears the action bar background; onResume restores both.
        if (backdropDrawable.get() != null) {
            backdropDrawable.get().setCallback(null);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(null);
        }
    }

}
