/*
 * Shows an actor's birth date with computed age and, when present, the death date. Age runs from
 * the birth date to the death date, or to the current date for a living actor.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.view.View;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.Actor;
import de.belberel.android.moviecollection.ui.animation.AnimationFactory;
import de.belberel.android.moviecollection.util.FormatUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ActorDatesViewHandler {

    private final TextView birthDayView;
    private final TextView deathDayView;

    /**
     * deathDayView may be null, and bind checks it before each use; birthDayView must be non-null.
     */
    public ActorDatesViewHandler(final TextView birthDayView, final TextView deathDayView) {
        this.birthDayView = birthDayView;
        this.deathDayView = deathDayView;
    }

    /**
     * Birth and death values are passed to new Date, which treats them as epoch milliseconds.
     */
    public void bind(final Actor actor, final AnimationFactory animationFactory) {
        final boolean hasBirthDay = actor.getBirthDay() != null;
        final boolean hasDeathDay = actor.getDeathDay() != null;

        birthDayView.setVisibility(hasBirthDay ? View.VISIBLE : View.GONE);
        if (deathDayView != null) {
            deathDayView.setVisibility(hasDeathDay ? View.VISIBLE : View.GONE);
        }

        if (hasBirthDay) {
            final Date birthDayDate = new Date(actor.getBirthDay());
            final Date deathDayDate;
            if (hasDeathDay) {
                deathDayDate = new Date(actor.getDeathDay());
            } else {
                // Without a death date the age is measured up to now.
                deathDayDate = new Date();
            }
            final Calendar birthDay = GregorianCalendar.getInstance();
            birthDay.setTime(birthDayDate);
            final Calendar deathDay = GregorianCalendar.getInstance();
            deathDay.setTime(deathDayDate);

            // Example: born 15 Aug 1960, died 10 Mar 2020 gives 2020 - 1960 = 60. March is before
            // August, so the result is 59. Born 20 May and measured on 19 May also decrements; on
            // 20 May it does not.
            int age = deathDay.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
            // Birthday not yet reached in the final year
            if (deathDay.get(Calendar.MONTH) < birthDay.get(Calendar.MONTH)
                    || deathDay.get(Calendar.MONTH) == birthDay.get(Calendar.MONTH)
                    && deathDay.get(Calendar.DAY_OF_MONTH) < birthDay.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
            // Shows the long-format birth date followed by the localized age string.
            birthDayView.setText(FormatUtil.formatDateLong(birthDayDate) + " " + birthDayView.getContext().getString(R.string.age, age));
            if (animationFactory != null) {
                birthDayView.startAnimation(animationFactory.createAnimation());
            }
        }

        // The death date is formatted again on its own and shown with the "RIP: " prefix.
        if (hasDeathDay && deathDayView != null) {
            final Date deathDayDate = new Date(actor.getDeathDay());
            deathDayView.setText("RIP: " + FormatUtil.formatDateLong(deathDayDate));
            if (animationFactory != null) {
                deathDayView.startAnimation(animationFactory.createAnimation());
            }
        }
    }
}
