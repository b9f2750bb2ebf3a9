package de.belberel.android.ui.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Zoom: while sliding, both pages shrink towards 85 % and fade towards half opacity the further
 * they are from the centre; the gap that the shrinking opens is closed by moving them together.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(final View page, final float position) {
        if (position <= -1f || position >= 1f) {
            // off screen
            page.setAlpha(0f);
            return;
        }
        final float distance = Math.abs(position);
        final float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        final float gap = page.getWidth() * (1f - scale) / 2f;
        page.setTranslationX(position < 0 ? gap : -gap);
        page.setAlpha(MIN_ALPHA + (1f - MIN_ALPHA) * (scale - MIN_SCALE) / (1f - MIN_SCALE));
    }
}
