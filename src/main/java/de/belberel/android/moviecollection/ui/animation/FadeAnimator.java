/*
 * Each createAnimation call gives a 400 ms fade-in that starts 50 ms after the previous one from
 * this instance.
 */
package de.belberel.android.moviecollection.ui.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades views in, each one 50 ms after the one before.
 */
public class FadeAnimator implements AnimationFactory {

    private int startOffset = 0;

    @Override
    public Animation createAnimation() {
        final Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(400);
        animation.setStartOffset(startOffset);
        // Never reset; a fresh instance starts again at 0.
        startOffset += 50;
        return animation;
    }
}
