/*
 * Toggles a label/value pair of TextViews as one unit: bind shows the pair and sets the value text
 * when a separately passed check value is non-empty, and hides both otherwise. When an
 * AnimationFactory is given, each shown view runs its own freshly created animation.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.belberel.android.moviecollection.ui.animation.AnimationFactory;

public class InfoFieldBinder {

    private final TextView labelView;

    private final TextView valueView;

    /**
     * Either view may be null. bind skips a null label, and a null value view makes bind do
     * nothing at all.
     */
    public InfoFieldBinder(TextView labelView, TextView valueView) {
        this.labelView = labelView;
        this.valueView = valueView;
    }

    /**
     * Shows the given text if the checked value is not empty, otherwise hides both views.
     */
    public void bind(String text, String value, AnimationFactory animFactory) {

        if (valueView != null) {
            if (!TextUtils.isEmpty(value)) {
                valueView.setText(text);
                valueView.setVisibility(View.VISIBLE);
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                    if (animFactory != null)
                        labelView.startAnimation(animFactory.createAnimation());
                }
                if (animFactory != null)
                    valueView.startAnimation(animFactory.createAnimation());
            } else {
                valueView.setVisibility(View.GONE);
                if (labelView != null)
                    labelView.setVisibility(View.GONE);
            }
        }
    }
}
