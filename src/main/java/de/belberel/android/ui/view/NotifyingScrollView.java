/*
 * Extends ScrollView so that each scroll change, from a drag or from code, is passed on to a
 * single optional listener, together with the new and old offsets.
 */
package de.belberel.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each time its scroll position changes.
 */
public class NotifyingScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    private OnScrollChangedListener onScrollChangedListener;

    public NotifyingScrollView(final Context context) {
        super(context);
    }

    public NotifyingScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyingScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only one listener is held. A later call replaces it, and null stops the notices.
     */
    public void setOnScrollChangedListener(final OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
        // The ScrollView's own handling runs first, then the listener gets this view and the
        // offsets in pixels.
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
