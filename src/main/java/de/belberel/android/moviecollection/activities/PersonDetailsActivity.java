/*
 * Shows one person's details: photo, birth and death dates, birthplace, biography, credits, and
 * links to IMDb and a homepage. The Actor comes from the "actor" extra or, after a recreation,
 * from the saved state. onCreate sizes the cover, builds image options and one binder per view
 * group; onResume then either fills the views at once or, when the actor has no credits result
 * yet, loads the actor with AbstractLoadActorTask, stores it in the actor DAO and fills the views
 * with a fade. The current actor is saved in onSaveInstanceState, so a recreated screen that
 * already has credits skips the load.
 */
package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.detail.ActorCreditsViewHandler;
import de.belberel.android.moviecollection.activities.detail.ActorDatesViewHandler;
import de.belberel.android.moviecollection.activities.detail.InfoFieldBinder;
import de.belberel.android.moviecollection.db.entities.Actor;
import de.belberel.android.moviecollection.tasks.AbstractLoadActorTask;
import de.belberel.android.moviecollection.tasks.TaskRegistry;
import de.belberel.android.moviecollection.ui.animation.FadeAnimator;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BrowserLauncher;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.ImageLoaderHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class PersonDetailsActivity extends BaseMovieActivity {

    private ImageView coverView;
    /**
     * Column width in pixels, used both for the cover layout and to pick the image URL width.
     */
    private int screenWidth;
    /**
     * Holds the no-cover drawable resource id from getNoCoverResId, not a pixel size.
     */
    private int imageSize;
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader3;

    private InfoFieldBinder birthPlaceBinder;
    private ActorDatesViewHandler datesHandler;

    private InfoFieldBinder descriptionBinder;
    private ActorCreditsViewHandler creditsAdapter;

    private ImageView homepageIcon;
    private ImageView imdbIcon;
    private SmoothProgressBar progressBar;
    private Actor actor;

    /**
     * An empty path gives null, so the image loader shows the empty-URI drawable set in
     * imageOptions.
     */
    private String getImageUrl(final String coverFile) {
        return TextUtils.isEmpty(coverFile) ? null : getImageUrlProvider().getPosterUrlForWidth(screenWidth) + coverFile;
    }

    @SuppressLint("NewApi")
    private void loadDetails() {
        setupToolbar(false);
    }

    /**
     * Pushes every actor field into its view; the binders are created in onCreate, so this only
     * runs from onResume. animate selects a FadeAnimator, and null otherwise.
     */
    private void updateViews(final boolean animate) {
        getSupportActionBar().setTitle(actor.getName());
        final FadeAnimator animator = animate ? new FadeAnimator() : null;
        imageLoader3.displayImage(getImageUrl(actor.getProfilePath()), coverView, imageOptions);
        datesHandler.bind(actor, animator);
        birthPlaceBinder.bind(actor.getBirthPlace(), actor.getBirthPlace(), animator);

        if (!TextUtils.isEmpty(actor.getImdbId())) {
            imdbIcon.setVisibility(View.VISIBLE);
            imdbIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // The imdb: link is tried first.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("imdb:///name/" + actor.getImdbId()));
                    // fall back to the website when no IMDb app can handle the link
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://www.imdb.com/name/" + actor.getImdbId() + "/"));
                    }
                    // Reached when not even a browser can take the link: the user is warned and
                    // the exception is sent to analytics as non-fatal.
                    try {
                        startActivity(intent);

                    } catch (final ActivityNotFoundException e) {
                        showCrouton(R.string.toast_no_imdb_or_browser_installed, Style.ALERT);
                        EasyTracker.getInstance((Context) PersonDetailsActivity.this).send(
                                MapBuilder.createException(new StandardExceptionParser(PersonDetailsActivity.this, null).getDescription(Thread.currentThread().getName(), e),
                                        Boolean.valueOf(false))
                                 .build());
                    }
                }
            });

        } else {
            imdbIcon.setVisibility(View.GONE);
        }

        // The homepage icon may be absent from the inflated layout, so it is only touched when
        // found.
        if (homepageIcon != null) {
            if (!TextUtils.isEmpty(actor.getHomepage())) {
                homepageIcon.setVisibility(View.VISIBLE);
                homepageIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        BrowserLauncher.openUrl(PersonDetailsActivity.this, actor.getHomepage(), homepageIcon);
                    }
                });

            } else {
                homepageIcon.setVisibility(View.GONE);
            }
        }

        descriptionBinder.bind(actor.getBiography(), actor.getBiography(), animator);
        // Credits reuse the activity's image loader.
        creditsAdapter.bind(actor, imageLoader3, animator);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_details);
        loadDetails();
        imageLoader3 = ImageLoaderHelper.getImageLoader(this);
        actor = (Actor) getIntent().getExtras().get("actor");
        // A saved actor replaces the extra's one only when present and non-null.
        if (savedInstanceState != null && savedInstanceState.containsKey("actor")) {
            final Actor actor = (Actor) savedInstanceState.getSerializable("actor");
            if (actor != null) {
                this.actor = actor;
            }
        }

        // Without an actor nothing can be shown, so the screen closes.
        if (actor == null) {
            finish();

        } else {
            screenWidth = AppSettings.getPortraitColumnWidthFromScreen(getWindowManager());
            imageSize = AppSettings.getNoCoverResId(screenWidth);
            final int loadingSize = AppSettings.getLoadingCoverResId(screenWidth);
            // RGB_565 uses two bytes per pixel instead of four; images are cached on disk but not
            // in memory.
            imageOptions =
                    new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(imageSize).showImageForEmptyUri(imageSize).showImageOnLoading(loadingSize).cacheInMemory(false)
                            .cacheOnDisk(true).build();

            coverView = (ImageView) findViewById(R.id.imgDetailCover);
            // The cover is 1.45 times as tall as it is wide; for a 400 px column that is 580 px.
            final int imgHeight = (int) Math.round(screenWidth * 1.45);
            if (coverView != null) {
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) coverView.getLayoutParams();
                layoutParams.width = screenWidth;
                layoutParams.height = imgHeight;
                coverView.setLayoutParams(layoutParams);
            }

            final TextView bornHeaderView = (TextView) findViewById(R.id.txtDetailBornHeader);
            final TextView creditsHeaderView = (TextView) findViewById(R.id.txtDetailCreditsHeader);
            final TextView birthdayView = (TextView) findViewById(R.id.txtDetailBirthday);
            final TextView deathDayView = (TextView) findViewById(R.id.txtDetailDeathDay);
            final TextView birthPlaceView = (TextView) findViewById(R.id.txtDetailBirthPlace);
            final TextView descriptionView = (TextView) findViewById(R.id.txtDetailDescription);
            final RecyclerView creditsRecycler = (RecyclerView) findViewById(R.id.creditsRecycler);

            // The description view starts hidden.
            descriptionView.setVisibility(View.GONE);

            homepageIcon = (ImageView) findViewById(R.id.iconHomepage);
            imdbIcon = (ImageView) findViewById(R.id.iconImdb);

            // The Roboto variants are applied only when the setting is on.
            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getItalic(this), bornHeaderView);
                FontCache.apply(FontCache.getCondensedLight(this), creditsHeaderView);
                FontCache.apply(FontCache.getLight(this), birthdayView, deathDayView, birthPlaceView, descriptionView);
            }

            progressBar = (SmoothProgressBar) findViewById(R.id.loadingProgressBarSmooth);
            birthPlaceBinder = new InfoFieldBinder(null, birthPlaceView);
            datesHandler = new ActorDatesViewHandler(birthdayView, deathDayView);
            descriptionBinder = new InfoFieldBinder(null, descriptionView);
            creditsAdapter = new ActorCreditsViewHandler(creditsHeaderView, creditsRecycler, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the task registered as "ImageDownloaderTask" and drops the view and loader
        // references.
        TaskRegistry.getInstance().detachTask("ImageDownloaderTask");
        coverView = null;
        imageLoader3 = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No credits result yet means the actor still has to be loaded.
        if (actor.getCreditsResult() == null) {

            new AbstractLoadActorTask() {

                @Override
                public void onActorLoaded(final Actor actor) {
                    // The loaded actor replaces the field, so saved state and later resumes use
                    // the version with credits.
                    PersonDetailsActivity.this.actor = actor;
                    updateViews(true);
                    // The loaded actor is stored so it can be read from the database later.
                    MCContext.getDatabase().getActorDao().save(actor);
                    progressBar.progressiveStop();
                }
            }.load(actor, progressBar);

        } else {
            // Credits are already present, so the views are filled without a fade.
            updateViews(false);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null actor is saved; onCreate checks for the key before reading it.
        if (actor != null) {
            outState.putSerializable("actor", actor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
