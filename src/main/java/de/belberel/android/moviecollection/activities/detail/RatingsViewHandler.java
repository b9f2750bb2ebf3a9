/*
 * Shows three external ratings and the user's own rating, which appears in both the user rating
 * view and the header view, and wires up their clicks. bind fills the external values from a
 * Ratings object, or dashes when there is none. It copies duration and certifications into the
 * movie when the movie lacks them, writes the user rating, replaces the click listeners, and plays
 * fade-scale animations on the first bind only. Tapping the rating container opens
 * ChangeRatingDialog. bindUserRating refreshes both rating texts and rewires that tap to the given
 * movie. Whether the current list is public, read once at construction, decides how the rating
 * views are shown.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.MapBuilder;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Ratings;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.ui.animation.AnimationFactory;
import de.belberel.android.moviecollection.ui.animation.FadeScaleAnimationFactory;
import de.belberel.android.moviecollection.ui.dialogs.ChangeRatingDialog;
import de.belberel.android.moviecollection.util.BrowserLauncher;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class RatingsViewHandler {

    private final TextView imdbView;
    private final TextView tomatoView;
    private final TextView metascoreView;
    private final TextView emptyView;
    private final TextView userRatingView;
    private final RelativeLayout ratingContainer;
    private final TextView headerRatingView;

    private final WeakReference<BaseMovieActivity> activityRef;

    /**
     * Read once when the handler is created; a later change of the current list does not affect
     * it.
     */
    private final boolean publicList = CurrentMediumList.getInstance()
            .isPublicList();
    /**
     * Cleared by the first bind, so the entry animations run once per handler.
     */
    private boolean firstBind = true;

    public RatingsViewHandler(TextView imdbView, TextView tomatoView, TextView metascoreView, TextView userRatingView, RelativeLayout ratingContainer, TextView headerRatingView, BaseMovieActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.imdbView = imdbView;
        this.tomatoView = tomatoView;
        this.metascoreView = metascoreView;
        emptyView = null;
        this.userRatingView = userRatingView;
        // In a public list the user rating view keeps its space while hidden, until the first bind
        // shows it; otherwise it is GONE. The rating container is shown only for lists that are
        // not public.
        this.userRatingView.setVisibility(publicList ? View.INVISIBLE : View.GONE);
        this.headerRatingView = headerRatingView;
        this.ratingContainer = ratingContainer;
        this.ratingContainer.setVisibility(!publicList ? View.VISIBLE : View.GONE);
    }

    private void setupLinkClicks(final Movie medium) {
        imdbView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("RatingsViewHandler", "imdb clicked");
                imdbView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // prefer the IMDb app, fall back to the browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("imdb:///title/" + medium.getImdbId()));
                // resolveActivity returns null when no installed app handles the imdb scheme, and
                // the web URL is used instead.
                if (activityRef.get().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.imdb.com/title/" + medium.getImdbId() + "/"));
                }
                // The web intent can also find no handler. In that case an alert crouton is shown
                // and the exception is sent to analytics with the fatal flag set to false.
                try {
                    activityRef.get().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    activityRef.get().showCrouton(R.string.toast_no_imdb_or_browser_installed, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
                    com.google.analytics.tracking.android.EasyTracker.getInstance(activityRef.get())
                            .send(MapBuilder.createException(new StandardExceptionParser(activityRef.get(), null).getDescription(Thread.currentThread().getName(), e), false).build());
                }
            }
        });

        tomatoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (medium != null) {
                    // Opens a search for the movie's title rather than a direct page.
                    BrowserLauncher.openUrl(activityRef.get(),
                            String.format("http://www.rottentomatoes.com/search/?search=%s", medium.getTitle()),
                            tomatoView);
                }
            }
        });

        userRatingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The link opens only when the movie has a TMDb id; otherwise the tap does
                // nothing.
                if (medium != null && medium.hasTmdbId()) {
                    BrowserLauncher.openUrl(activityRef.get(),
                            "http://www.themoviedb.org/movie/"
                                    + medium.getTmdbId(),
                            userRatingView);
                }
            }
        });
        // Every bind replaces all four click listeners, so each one refers to the most recently
        // bound movie.
        setupRatingClick(medium);
    }

    /**
     * The dialog starts at 0 when the movie has no rating. A new rating goes to the movie, then
     * the shared list, then the database. On a MovieStoreException the previous rating is restored
     * in the movie, the shared list and the views.
     */
    private void setupRatingClick(final Movie medium) {
        ratingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                new ChangeRatingDialog(activityRef.get(), medium.getRating() != null ? medium.getRating() : 0, headerRatingView) {

                    @Override
                    public void onRatingSet(double rating) {
                        final Double previousRating = medium.getRating();
                        medium.setRating(rating);
                        CurrentMediumList.getInstance().updateMedium(medium);
                        try {
                            MCContext.getDatabase().getMovieDao().saveMovie(medium, medium.getSourceList());
                        } catch (MovieStoreException e) {
                            e.printStackTrace();
                            medium.setRating(previousRating);
                            CurrentMediumList.getInstance().updateMedium(medium);
                            RatingsViewHandler.this.bindUserRating(medium);
                        }
                    }
                }.show();

            }
        });
    }

    public void bindUserRating(final Movie movie) {
        // Formats with the default locale; for example, a rating of 8 shows as "8.0", or as "8,0"
        // in a German locale, and null shows "--".
        this.userRatingView.setText(movie.getRating() != null ? String.format("%.1f", movie.getRating()) : "--");
        headerRatingView.setText(movie.getRating() != null ? String.format("%.1f", movie.getRating()) : "--");
        // Rewiring the tap keeps the dialog, and its rollback, working on this movie.
        setupRatingClick(movie);
    }

    /**
     * @return true if the movie's duration or certifications were taken over from the ratings
     */
    public boolean bind(Ratings ratings, final Movie medium) {
        // This icon is also used when no ratings are given.
        final Drawable defaultDrawable = activityRef.get().getResources().getDrawable(R.drawable.tomato_certified_kl);
        boolean updateInMovie = false;
        Drawable tomatoIcon = defaultDrawable;
        if (ratings != null) {
            // Negative values mark missing ratings and show "--", while zero is shown as a number.
            // For example, an IMDb rating of 7.84 shows "7.8", and a metascore of 65 shows "65%".
            this.imdbView.setText(ratings.getImdbRating() >= 0 ? String.format("%.1f",
                    ratings.getImdbRating()) : "--");
            this.tomatoView.setText(ratings.getTomatoRating() >= 0 ? String.format("%.1f",
                    ratings.getTomatoRating()) : "--");
            this.metascoreView.setText(ratings.getMetascoreRating() >= 0 ? String.format(
                    "%s", ratings.getMetascoreRating()) + "%" : "--");

            // The runtime is copied only when the movie has no duration and the runtime is
            // positive.
            if (medium.getDuration() == null && ratings.getRuntime() > 0) {
                medium.setDuration(ratings.getRuntime());
                updateInMovie = true;
            }

            // Empty certifications are replaced by the value from the ratings, whatever that value
            // is, and the change is flagged as an update.
            if (TextUtils.isEmpty(medium.getCertifications())) {
                medium.setCertifications(ratings.getCertification());
                updateInMovie = true;
            }
            tomatoIcon = ratings.isRotten() ? activityRef.get().getResources()
                    .getDrawable(R.drawable.tomatoes_rotten_kl) : defaultDrawable;
        } else {
            imdbView.setText("--");
            tomatoView.setText("--");
            metascoreView.setText("--");
        }

        tomatoView.setCompoundDrawablesWithIntrinsicBounds(null, tomatoIcon, null, null);
        final String ratingResult = medium.getRating() != null ? String.format(Locale.getDefault(), "%.1f", medium.getRating()) : "--";

        userRatingView.setText(ratingResult);
        headerRatingView.setText(ratingResult);

        // The three external views are made visible on every bind, not only the first.
        imdbView.setVisibility(View.VISIBLE);
        tomatoView.setVisibility(View.VISIBLE);
        metascoreView.setVisibility(View.VISIBLE);
        setupLinkClicks(medium);


        if (firstBind) {
            firstBind = false;
            AnimationFactory animationFactory = new FadeScaleAnimationFactory(activityRef.get());
            imdbView.startAnimation(animationFactory.createAnimation());
            tomatoView.startAnimation(animationFactory.createAnimation());
            metascoreView.startAnimation(animationFactory.createAnimation());
            if (publicList) {
                // In a public list the user rating view first becomes visible here, on the first
                // bind only.
                userRatingView.setVisibility(View.VISIBLE);
                userRatingView.startAnimation(animationFactory.createAnimation());
            }
        }

        return updateInMovie;
    }
}
