/*
 * Fills a container with icons for a movie's medium formats, followed by its audio formats. bind
 * clears the container, then walks MediumFormat.getNextMatchingFormat from null until it returns
 * null, and then walks ExtendedFormat.nextMatchingAudioFormat the same way. Each icon is a
 * centered ImageView padded from dimension resources, animated when a factory is given. One
 * counter shared by both loops enforces the three-icon limit.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.ui.animation.AnimationFactory;

public class FormatIconsHandler {

    /**
     * When true, the three-icon limit is ignored.
     */
    private final boolean showAll;

    private final LinearLayout container;

    private final Context context;

    public FormatIconsHandler(LinearLayout container, boolean showAll, Context context) {
        this.container = container;
        this.showAll = showAll;
        this.context = context;
    }

    private View createIconView(int id) {
        ImageView imgView = new ImageView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        imgView.setLayoutParams(layoutParams);
        int padding = (int) context.getResources().getDimension(R.dimen.rating_icon_padding);
        int margin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        // The horizontal margin dimension is used as left and right padding, and the rating icon
        // padding as top and bottom padding.
        imgView.setPadding(margin, padding, margin, padding);
        imgView.setImageResource(id);
        return imgView;
    }

    /**
     * Adds the medium format icons followed by the audio format icons;
     * unless all are shown, at most three icons are added in total.
     */
    public void bind(Movie medium, AnimationFactory animationFactory) {
        MediumFormat currentFormat = null;
        ExtendedFormat extendedFormat = null;
        this.container.removeAllViews();
        int count = 0;
        // Each call passes the previous match to get the next one; passing null starts the walk.
        while ((currentFormat = MediumFormat.getNextMatchingFormat(medium.getFormatId(), currentFormat)) != null) {
            // Reaching OTHER or the limit ends the loop with break, so any format after OTHER is
            // not shown.
            if (currentFormat != MediumFormat.OTHER
                    && (showAll || count < 3)) {
                View formatIcon = createIconView(currentFormat.resourceId);
                if (animationFactory != null && currentFormat != MediumFormat.OTHER) {
                    formatIcon.startAnimation(animationFactory.createAnimation());
                }
                count++;
                this.container.addView(formatIcon);
            } else {
                break;
            }
        }
        // The audio walk runs only while there is room left; for example, two format icons leave
        // space for one audio icon, and three leave none.
        if (showAll || count < 3) {
            while ((extendedFormat = ExtendedFormat.nextMatchingAudioFormat(medium.getExtendedFormats(), extendedFormat)) != null) {
                if (extendedFormat != ExtendedFormat.NONE
                        && (showAll || count < 3)) {
                    View formatIcon = createIconView(extendedFormat.resourceId);
                    if (animationFactory != null && extendedFormat != ExtendedFormat.NONE) {
                        formatIcon.startAnimation(animationFactory.createAnimation());
                    }
                    count++;
                    this.container.addView(formatIcon);
                } else {
                    // Reaching NONE or the limit returns from bind, which ends the audio walk.
                    return;
                }
            }
        }
    }
}
