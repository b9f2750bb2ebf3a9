/*
 * Shows who a medium is lent to in one text view, animating it in and out. The view starts gone. A
 * bind with an empty string hides it with a 600 ms height animation, but only if it was shown. A
 * bind with data unmarshals the contact, builds the "name, date" text through a string resource
 * and plays the show animation. The visible flag records whether the show animation was the last
 * one started, so repeated empty binds do not replay the hide animation.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.MCContact;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.ui.anim.HeightAnimation;

import java.lang.ref.WeakReference;
import java.util.Date;

public class BorrowedTextHandler {

    private final TextView textView;
    /**
     * Held weakly so this handler does not keep the activity alive; it is read only to resolve the
     * prefix string resource.
     */
    private final WeakReference<Activity> activityRef;
    private final HeightAnimation hideAnimation;
    private final HeightAnimation showAnimation;
    private boolean visible = false;

    public BorrowedTextHandler(TextView textView, Activity activity) {
        this.textView = textView;
        this.textView.setVisibility(View.GONE);
        this.activityRef = new WeakReference<>(activity);
        this.hideAnimation = new HeightAnimation(this.textView, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        this.showAnimation = new HeightAnimation(this.textView, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
    }

    public void bind(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            // Hiding only when visible avoids animating a view that is already gone; the flag is
            // cleared in either case.
            if (visible) {
                hideAnimation.setDuration(600);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view is set to GONE only once the shrink has finished, so the
                        // animation stays on screen until then.
                        textView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                textView.startAnimation(hideAnimation);
            }
            visible = false;
        } else {
            // With no lent date the text is just the contact's name, with no trailing comma.
            MCContact lentTo = MCContact.unmarshal(jsonData);
            // dates of the current year are shown in the short form
            String name = lentTo.getName()
                    + (lentTo.getLentDate() != null ? ", "
                    + (lentTo.getLentDate().getYear() == (new Date().getYear()) ? FormatUtil.formatDateShort(lentTo.getLentDate())
                    : FormatUtil.formatDateLong(lentTo.getLentDate())) : "");
            textView.setText(activityRef.get()
                    .getString(R.string.prefix_borrowed, name));
            showAnimation.setDuration(600);
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view becomes visible when the animation starts, so it grows from zero
                    // height instead of appearing at full size. Unlike the hide animation, this
                    // one plays on every non-empty bind, even when the view is already shown.
                    textView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            textView.startAnimation(showAnimation);
            visible = true;
        }
    }
}
