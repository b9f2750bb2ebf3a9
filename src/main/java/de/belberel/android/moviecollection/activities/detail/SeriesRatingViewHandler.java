/*
 * Shows a series' own rating in one text view and lets the user change it by tapping the
 * container. bind writes the rating with one decimal, or "--" when there is none, and replaces the
 * click listener so the dialog and its save act on the series just bound. The dialog opens at the
 * current rating, or at 0 when there is none.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.ui.dialogs.ChangeRatingDialog;

import java.lang.ref.WeakReference;

public class SeriesRatingViewHandler {

    private final TextView ratingView;
    private final RelativeLayout ratingContainer;

    /**
     * Held weakly so this handler does not keep the activity alive; it is used to create the
     * dialog.
     */
    private final WeakReference<BaseMovieActivity> activityRef;

    public SeriesRatingViewHandler(RelativeLayout ratingContainer, TextView ratingView, BaseMovieActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.ratingView = ratingView;
        this.ratingContainer = ratingContainer;
    }

    private void setupRatingClick(final Series series) {
        ratingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                new ChangeRatingDialog(activityRef.get(), series.getRating() != null ? series.getRating() : 0, ratingView) {

                    @Override
                    public void onRatingSet(double rating) {
                        // The rating is updated in memory and in the shared list before the
                        // database. A failed store is printed and the previous rating is restored.
                        // The database update uses the current list.
                        final Double previousRating = series.getRating();
                        series.setRating(rating);
                        CurrentMediumList.getInstance().updateMedium(series);
                        try {
                            // Only the series row is written: a copy with the same id and no
                            // seasons, so its seasons and episodes are left as they are.
                            final Series seriesRow = series.cloneMedium();
                            // The id is set explicitly on the copy so that the save addresses the
                            // same series.
                            seriesRow.setId(series.getId());
                            seriesRow.setSeasons(null);
                            MCContext.getDatabase().getSeriesDao().saveSeries(seriesRow, CurrentMediumList.getInstance().getCurrentList());
                        } catch (MovieStoreException e) {
                            e.printStackTrace();
                            series.setRating(previousRating);
                            CurrentMediumList.getInstance().updateMedium(series);
                            // On failure the text view is restored here, formatted the same way as
                            // in bind.
                            ratingView.setText(previousRating != null ? String.format("%.1f", previousRating) : "--");
                        }
                    }
                }.show();

            }
        });
    }

    public void bind(final Series series) {
        // For example, a rating of 7.5 shows "7.5", and null shows "--".
        this.ratingView.setText(series.getRating() != null ? String.format("%.1f", series.getRating()) : "--");
        setupRatingClick(series);
    }
}
