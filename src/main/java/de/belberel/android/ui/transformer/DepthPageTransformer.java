package de.belberel.android.ui.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page on the left slides away as usual; the page on the right stays in place behind it,
 * shrinking to 75 % and fading out the further it is from the centre, as if lying deeper.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(final View page, final float position) {
        if (position <= -1f || position >= 1f) {
            // off screen
            page.setAlpha(0f);
        } else if (position <= 0f) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1f - position);
            // cancels the slide, so the page stays where it is
            page.setTranslationX(page.getWidth() * -position);
            final float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
