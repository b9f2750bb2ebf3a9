package de.belberel.android.ui.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

/**
 * Scales a view vertically and at the same time sets its layout height to the same fraction of
 * its full height, so the views below move along. 0 is collapsed and 1 the full height; the full
 * height is measured when the animation starts. Ending at 1 gives the view back its wrap_content
 * height.
 */
public class HeightAnimation extends ScaleAnimation {

    private final View view;
    private final float fromY;
    private final float toY;
    private int fullHeight;

    public HeightAnimation(final View view, final float fromY, final float toY, final int pivotXType,
                           final float pivotXValue, final int pivotYType, final float pivotYValue) {
        super(1f, 1f, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
        this.view = view;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        final int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        fullHeight = view.getMeasuredHeight();
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            final float fraction = fromY + (toY - fromY) * interpolatedTime;
            params.height = interpolatedTime >= 1f && toY >= 1f
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : Math.round(fullHeight * fraction);
            view.requestLayout();
        }
    }
}
