/*
 * Loads the fade_scale animation resource anew on each call and gives every new animation a start
 * delay 100 ms longer than the previous one, so views animated in turn appear one after another.
 */
package de.belberel.android.moviecollection.ui.animation;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.belberel.android.moviecollection.R;

/**
 * Factory creating fade/scale animations, each one starting 100 ms later than the previous one.
 */
public class FadeScaleAnimationFactory implements AnimationFactory {

    private final Activity activity;
    private int            animationOffset = 100;


    public FadeScaleAnimationFactory(Activity containerView) {
        this.activity = containerView;
    }


    @Override
    public Animation createAnimation() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_scale);
        // The counter grows before it is applied, so the first animation waits 200 ms, the second
        // 300 ms.
        animationOffset += 100;
        animation.setStartOffset(animationOffset);
        return animation;
    }

}
