package de.belberel.android.moviecollection.ui.animation;

import android.view.animation.Animation;

/**
 * Interface to implement factories, that can create Animations.
 */
public interface AnimationFactory {

    /**
     * Creates an animation instance everytime called.
     *
     * @return a new {@link android.view.animation.Animation}
     */
    Animation createAnimation ();
}
