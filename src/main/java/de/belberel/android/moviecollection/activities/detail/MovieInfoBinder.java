/*
 * Fills the release and runtime block of a movie detail screen from a Movie. bind computes two
 * flags, whether a positive duration exists and whether a release date exists. All four views then
 * share one visibility: shown when either flag is set, gone when neither is. Strings are resolved
 * through the activity held by a weak reference.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.util.FormatUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class MovieInfoBinder {

    private final TextView releaseDateView;
    private final TextView releaseHeaderView;
    private final TextView runtimeHeaderView;
    private final TextView durationView;
    private final WeakReference<Activity> activityRef;

    public MovieInfoBinder(TextView releaseHeaderView,
            TextView releaseDateView,
            TextView runtimeHeaderView,
            TextView durationView, Activity activity) {
        activityRef = new WeakReference<>(activity);
        this.releaseHeaderView = releaseHeaderView;
        this.releaseDateView = releaseDateView;
        this.runtimeHeaderView = runtimeHeaderView;
        this.durationView = durationView;

    }

    public void bind(Movie movie) {
        // A duration that is null, zero or negative counts as missing, and the duration view then
        // shows "--" instead of the formatted runtime.
        boolean hasDuration = movie.getDuration() != null && movie.getDuration() > 0;
        boolean hasReleaseDate = movie.getReleaseDate() != null;

        releaseDateView.setVisibility(hasDuration || hasReleaseDate ? View.VISIBLE : View.GONE);

        if (hasReleaseDate) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(movie.getReleaseDate());
            // only the year is known when the date is January 1st
            if (cal.get(Calendar.MONTH) == 0 && cal.get(Calendar.DAY_OF_MONTH) == 1) {
                releaseDateView.setText(activityRef.get().getString(R.string.prefix_release_date, cal.get(Calendar.YEAR)));
            } else {
                releaseHeaderView.setText(R.string.release_date_header);
                releaseDateView.setText(FormatUtil.formatDateLong(movie.getReleaseDate()));
            }
        }

        releaseHeaderView.setVisibility(hasDuration || hasReleaseDate ? View.VISIBLE : View.GONE);
        runtimeHeaderView.setVisibility(hasDuration || hasReleaseDate ? View.VISIBLE : View.GONE);
        durationView.setVisibility(hasDuration || hasReleaseDate ? View.VISIBLE : View.GONE);
        durationView.setText(hasDuration ? activityRef.get().getString(R.string.prefix_duration, movie.getDuration()) : "--");
    }
}
