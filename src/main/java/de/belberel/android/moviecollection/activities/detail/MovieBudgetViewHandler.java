/*
 * Shows a movie's budget and revenue with their labels. All four views become visible when either
 * value is positive, and a missing value is shown as "--".
 */
package de.belberel.android.moviecollection.activities.detail;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.ui.animation.AnimationFactory;

import java.util.Locale;

public class MovieBudgetViewHandler {

    private final TextView revenueLabel;
    private final TextView budgetView;
    private final TextView budgetLabel;
    private final TextView revenueView;

    public MovieBudgetViewHandler(final TextView revenueLabel, final TextView budgetView, final TextView budgetLabel, final TextView revenueView) {
        this.revenueLabel = revenueLabel;
        this.budgetView = budgetView;
        this.budgetLabel = budgetLabel;
        this.revenueView = revenueView;
    }

    public void bind(final Movie movie, final AnimationFactory animationFactory) {
        // Null, zero or negative values count as missing.
        final boolean hasBudget = movie.getBudget() != null && movie.getBudget().intValue() > 0;
        final boolean hasRevenue = movie.getRevenue() != null && movie.getRevenue().intValue() > 0;

        budgetView.setVisibility(hasBudget || hasRevenue ? View.VISIBLE : View.GONE);
        revenueLabel.setVisibility(hasBudget || hasRevenue ? View.VISIBLE : View.GONE);
        revenueView.setVisibility(hasBudget || hasRevenue ? View.VISIBLE : View.GONE);

        budgetLabel.setVisibility(hasBudget || hasRevenue ? View.VISIBLE : View.GONE);

        if ((hasBudget || hasRevenue) && animationFactory != null) {
            // Both labels share one Animation instance and both values share another, so each pair
            // animates in step.
            final Animation labelAnimation = animationFactory.createAnimation();
            revenueLabel.startAnimation(labelAnimation);
            budgetLabel.startAnimation(labelAnimation);
            final Animation valueAnimation = animationFactory.createAnimation();
            budgetView.startAnimation(valueAnimation);
            revenueView.startAnimation(valueAnimation);
        }

        // Example: 1500000 formats as "1,500,000 USD" in an English locale; the grouping separator
        // follows the default locale.
        budgetView.setText(hasBudget ? String.format(Locale.getDefault(), "%,d USD", movie.getBudget()) : "--");
        revenueView.setText(hasRevenue ? String.format(Locale.getDefault(), "%,d USD", movie.getRevenue()) : "--");
    }
}
