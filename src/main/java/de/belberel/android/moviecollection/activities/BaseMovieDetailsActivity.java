/*
 * Shows one movie from the collection and keeps its screen up to date. onCreate takes the Movie
 * from the saved state or the launching intent, then initViews wraps the layout's views in binder
 * and handler objects. onResume calls refreshViews, which pushes the shared movie field into every
 * binder through updateViews and then starts the details and ratings loaders. reloadIfStale
 * fetches fresh data by TMDb id when the stored copy is older than ten days, merges it through
 * updateFromMovie and may save it. onStop cancels the running loaders.
 */
package de.belberel.android.moviecollection.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.detail.ActorImagesViewHandler;
import de.belberel.android.moviecollection.activities.detail.ActorViewHandler;
import de.belberel.android.moviecollection.activities.detail.BorrowedTextHandler;
import de.belberel.android.moviecollection.activities.detail.CertificationViewHandler;
import de.belberel.android.moviecollection.activities.detail.FormatIconsHandler;
import de.belberel.android.moviecollection.activities.detail.InfoFieldBinder;
import de.belberel.android.moviecollection.activities.detail.MovieBudgetViewHandler;
import de.belberel.android.moviecollection.activities.detail.MovieInfoBinder;
import de.belberel.android.moviecollection.activities.detail.RatingsViewHandler;
import de.belberel.android.moviecollection.activities.detail.ReloadProgressBarHandler;
import de.belberel.android.moviecollection.activities.detail.TagListBinder;
import de.belberel.android.moviecollection.activities.detail.TitleViewHandler;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.MediumBase;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.tasks.AbstractLoadMovieTask;
import de.belberel.android.moviecollection.tasks.MovieDetailsTask;
import de.belberel.android.moviecollection.tasks.RatingDetailsTask;
import de.belberel.android.moviecollection.ui.animation.Transition;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BrowserLauncher;
import de.belberel.android.moviecollection.util.BuyAppDialog;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.Threshold;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Diese Klasse stellt die Details für einen Film der Sammlung dar.
 *
 */
public abstract class BaseMovieDetailsActivity extends DetailsBaseActivity
{
    /**
     * Log tag; it is also used for the logs written during reload and restart.
     */
    private static final String TAG = "ShowBaseMovieDetailsAct";

    /**
     * The single Movie instance that every binder, click listener and loader reads. It is set in
     * onCreate, onRestart and setMovie, and updateFromMovie changes it in place.
     */
    private Movie                 movie                  = null;

    /**
     * Each binder pairs a header and a value view, built once in initViews and filled on every
     * updateViews call.
     */
    private InfoFieldBinder       noteRow;
    private InfoFieldBinder       locationRow;
    private MovieInfoBinder       yearDurationView;
    private InfoFieldBinder       genreRow;
    private InfoFieldBinder       descriptionRow;
    private InfoFieldBinder       directorRow;
    private InfoFieldBinder       producerRow;
    private InfoFieldBinder       companiesRow;
    private InfoFieldBinder       productionRow;
    private InfoFieldBinder       lastSeenRow;
    /**
     * Shows budget and revenue as one unit, so both rows are bound together from the movie.
     */
    private MovieBudgetViewHandler budgetRevenueView;
    private ActorViewHandler       actorsTable;
    private ActorImagesViewHandler actorsRecycler;
    private BorrowedTextHandler   lentToView;
    /**
     * The progress bar handler is shared by the details, ratings and reload tasks.
     */
    private ReloadProgressBarHandler  progressBar;
    private CertificationViewHandler certificationView;
    private RatingsViewHandler        ratingsView;
    private FormatIconsHandler        formatsView;
    private TagListBinder             tagsView;
	private TitleViewHandler		  titleView;

    // benötigte Views
    private ImageView             collectionBackdropView = null;
    /**
     * Made visible by updateViews only when the movie location passes isPlayableUrl.
     */
    private ImageView             playTrailerButton      = null;
    private ImageView             playMovieButton        = null;
    /**
     * May be absent from the layout; every use is guarded by a null check.
     */
    private ImageView             homepageButton         = null;
    /**
     * Also hidden and shown by onScrolled as the title scrolls in and out of the action bar.
     */
    private LinearLayout          formatsLayout          = null;
    private LinearLayout          tagsLayout             = null;
    /**
     * Passed to MovieDetailsTask, which fills it together with the collection backdrop.
     */
    private TextView              collectionNameView;
    private TextView              titleText;

    // loaders
    private RatingDetailsTask     ratingsLoader          = null;
    private MovieDetailsTask      movieLoader            = null;
    private AbstractLoadMovieTask reloadTask             = null;
    /**
     * Set once in onCreate. onScrolled copies it into the action bar after the title scrolls out
     * of view.
     */
    private String title;
    private String subtitle;
    /**
     * Orientation captured in onCreate and used for the layout decisions in initViews.
     */
    private boolean               portrait;
    // Regex für IMDB ids
    private static final Pattern  imdbIdPattern          = Pattern.compile("^[t|T]{2}\\d{5,10}$");


    /**
     * Liest ein Layout-Resource aus.
     *
     * @return Layout-ID
     */
    @Override
    public int getLayoutResource()
    {
        // Both orientations use the same layout resource; initViews adjusts it for portrait and
        // landscape.
        return R.layout.activity_movie_details_fancy;
    }

    /**
     * Liest alle in der Oberfläche relevanten Layout-Elemente aus.
     *  @param portrait
     * @param contentWidth
     */
    private void initViews(boolean portrait, int contentWidth)
    {
        // The title view does double duty: it is bound by TitleViewHandler and is also the anchor
        // onScrolled measures.
        titleText        = (TextView) findViewById(R.id.txtDetailTitle);
        titleView = new TitleViewHandler(titleText, getResources().getColor(R.color.grey));

        TextView tvYearHeader = (TextView) findViewById(R.id.txtDetailYearHeader);
        TextView tvYear = (TextView) findViewById(R.id.txtDetailYear);
        TextView tvDurationHeader = (TextView) findViewById(R.id.txtDetailDurationHeader);
        TextView tvDuration = (TextView) findViewById(R.id.txtDetailDuration);
        yearDurationView = new MovieInfoBinder(tvYearHeader, tvYear, tvDurationHeader, tvDuration, this);

        TextView tvGenreHeader = (TextView) findViewById(R.id.txtDetailGenreHeader);
        TextView tvGenre = (TextView) findViewById(R.id.txtDetailGenre);
        genreRow = new InfoFieldBinder(tvGenreHeader, tvGenre);

        TextView tvDescriptionHeader = (TextView) findViewById(R.id.txtDetailDescriptionHeader);
        TextView tvDescription = (TextView) findViewById(R.id.txtDetailDescription);
        descriptionRow = new InfoFieldBinder(tvDescriptionHeader, tvDescription);

        TextView tvDirectorHeader = (TextView) findViewById(R.id.txtDetailDirectorHeader);
        TextView tvDirector = (TextView) findViewById(R.id.txtDetailDirector);
        directorRow = new InfoFieldBinder(tvDirectorHeader, tvDirector);

        TextView tvProducerHeader = (TextView) findViewById(R.id.txtDetailProducerHeader);
        TextView tvProducer = (TextView) findViewById(R.id.txtDetailProducer);
        producerRow = new InfoFieldBinder(tvProducerHeader, tvProducer);

        TextView tvCompaniesHeader = (TextView) findViewById(R.id.txtDetailCompaniesHeader);
        TextView tvCompanies = (TextView) findViewById(R.id.txtDetailCompanies);
        companiesRow = new InfoFieldBinder(tvCompaniesHeader, tvCompanies);

        TextView tvProductionHeader = (TextView) findViewById(R.id.txtDetailProductionHeader);
        TextView tvProduction =  (TextView) findViewById(R.id.txtDetailProduction);
        productionRow = new InfoFieldBinder(tvProductionHeader, tvProduction);

        TextView tvBudgetHeader = (TextView) findViewById(R.id.txtDetailBudgetHeader);
        TextView tvBudget = (TextView) findViewById(R.id.txtDetailBudget);
        TextView tvRevenueHeader = (TextView) findViewById(R.id.txtDetailRevenueHeader);
        TextView tvRevenue = (TextView) findViewById(R.id.txtDetailRevenue);
        budgetRevenueView = new MovieBudgetViewHandler(tvBudgetHeader, tvBudget, tvRevenueHeader, tvRevenue);

        TextView tvActorsHeader = (TextView) findViewById(R.id.txtDetailActorsHeader);
        TableLayout tlActors = (TableLayout) findViewById(R.id.tableActors);
        actorsTable = new ActorViewHandler(tvActorsHeader, tlActors, this);

        RecyclerView rvActors = (RecyclerView) findViewById(R.id.actorsRecycler);
        actorsRecycler = new ActorImagesViewHandler(rvActors, this);

        TextView tvNoteHeader = (TextView) findViewById(R.id.txtDetailNoteHeader);
        TextView tvNote = (TextView) findViewById(R.id.txtDetailNote);
        noteRow = new InfoFieldBinder(tvNoteHeader, tvNote);

        TextView tvLocationHeader = (TextView) findViewById(R.id.txtDetailLocationHeader);
        TextView tvLocation = (TextView) findViewById(R.id.txtDetailLocation);
        locationRow = new InfoFieldBinder(tvLocationHeader, tvLocation);

        TextView tvLastSeen = (TextView) findViewById(R.id.txtDetailLastSeen);
        // Passing null as the header means the last-seen row has only a value view.
        lastSeenRow = new InfoFieldBinder(null, tvLastSeen);

        TextView tvBorrowedText = (TextView) findViewById(R.id.txtViewLentTo);
        lentToView = new BorrowedTextHandler(tvBorrowedText, this);
        // The cast requires the layout's loadingProgressBarSmooth view to be a SmoothProgressBar.
        progressBar = new ReloadProgressBarHandler((SmoothProgressBar) findViewById(R.id.loadingProgressBarSmooth));

        TextView tvCertificationView = (TextView) findViewById(R.id.txtCertificationView);
        certificationView = new CertificationViewHandler(tvCertificationView, this);

        formatsLayout = (LinearLayout) findViewById(R.id.llFormats);
        formatsView = new FormatIconsHandler(formatsLayout, portrait, this);

        tagsLayout = (LinearLayout) findViewById(R.id.tagWrapper);
        tagsView = new TagListBinder(tagsLayout, this);
        homepageButton = (ImageView) findViewById(R.id.iconHomepage);

        TextView txtImdbRating      = (TextView) findViewById(R.id.txtImdbRating);
        TextView txtTomatoesRating  = (TextView) findViewById(R.id.txtTomatosRating);
        TextView txtMetacriticRating= (TextView) findViewById(R.id.txtMetacriticRating);
        TextView txtRating          = (TextView) findViewById(R.id.txtDetailRating);
        RelativeLayout rlRatings    = (RelativeLayout) findViewById(R.id.layoutWrapRating);
        TextView txtCustomRating    = (TextView) findViewById(R.id.txtDetailCustomRating);
        ratingsView = new RatingsViewHandler(
                txtImdbRating, txtTomatoesRating, txtMetacriticRating,
                txtRating, rlRatings, txtCustomRating, this);

        // Dimension values are in pixels. They feed the left offsets worked out below, which line
        // the ratings up with the content beside the cover.
        int margin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        int frameWidth = (int) getResources().getDimension(R.dimen.cover_frame);


        // Three layout cases follow: portrait shifts the IMDb rating sideways, landscape with a
        // backdrop makes the panels transparent, and landscape without a backdrop drops the
        // dimming overlay.
        if (portrait)
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) txtImdbRating.getLayoutParams();
            // Offset past two margin-plus-frame widths and the content width. For example, margin
            // 16, frame 8 and contentWidth 300 give (16+8)*2+300+2 = 350 px. The changed params
            // object is not reassigned, so the new margin shows up on the next layout pass.
            layoutParams.leftMargin = ((margin + frameWidth) * 2) + contentWidth + 2;
        }
        else if (AppSettings.showBackdrop)
        {
            // Every value panel gets a transparent background so the backdrop image stays visible
            // behind the text.
            int clear = getResources().getColor(android.R.color.transparent);
            findViewById(R.id.titleWrapper).setBackgroundColor(clear);
            tvYear.setBackgroundColor(clear);
            tvDuration.setBackgroundColor(clear);
            tvGenre.setBackgroundColor(clear);
            tvDescription.setBackgroundColor(clear);
            tvDirector.setBackgroundColor(clear);
            tvProducer.setBackgroundColor(clear);
            tvProduction.setBackgroundColor(clear);
            tvCompanies.setBackgroundColor(clear);
            tvBudget.setBackgroundColor(clear);
            tvRevenue.setBackgroundColor(clear);
            tvNote.setBackgroundColor(clear);
            tvLocation.setBackgroundColor(clear);
            tvCertificationView.setBackgroundColor(clear);
            tlActors.setBackgroundColor(clear);
        }
        else
        {
            // Without a backdrop there is nothing to dim, so the overlay is removed from layout.
            findViewById(R.id.dimmView).setVisibility(View.GONE);
        }

        HorizontalScrollView hsvRatings = (HorizontalScrollView) findViewById(R.id.balken);
        // Only some layouts contain the ratings scroll bar, so the padding and animation run only
        // when it exists.
        if (hsvRatings != null)
        {
            // Left padding is one margin-plus-frame width plus the content width. With the numbers
            // above that is (16+8)+300+2 = 326 px, while top, right and bottom keep their values.
            hsvRatings.setPadding(((margin + frameWidth) * 1) + contentWidth + 2,hsvRatings.getPaddingTop(),hsvRatings.getPaddingRight(), hsvRatings.getPaddingBottom());
            // Two animators share the scroll bar. The first scrolls right for 2 s after a 3 s
            // delay and ends at 5 s. The second then starts at 5 s and scrolls back toward 0, so
            // the ratings strip shows its hidden end once.
            ObjectAnimator animSlideRight = ObjectAnimator.ofInt(hsvRatings, "scrollX", 2000);
            animSlideRight.setDuration(2000);
            animSlideRight.setStartDelay(3000);
            animSlideRight.start();
            ObjectAnimator animSlideLeft = ObjectAnimator.ofInt(hsvRatings, "scrollX", -2000);
            animSlideLeft.setDuration(2000);
            animSlideLeft.setStartDelay(5000);
            animSlideLeft.start();
        }

        collectionNameView = (TextView) findViewById(R.id.txtCollectionName);
        // Fonts are only swapped when the Roboto setting is on; otherwise the layout's own fonts
        // stay.
        if (AppSettings.useRobotoFont)
        {
            FontCache.apply(FontCache.getItalic(this), titleText);
            FontCache.apply(FontCache.getLight(this), tvYear, tvDuration, tvGenre, tvDescription, tvDirector, tvProducer, tvProduction, tvCompanies, tvLastSeen, tvNote, tvLocation);
            FontCache.apply(FontCache.getCondensedLight(this), tvRevenue, tvBudget,
                    tvYearHeader, tvDurationHeader, tvGenreHeader, tvDescriptionHeader, tvDirectorHeader, tvActorsHeader, tvProducerHeader, tvProductionHeader, tvCompaniesHeader, tvRevenueHeader, tvBudgetHeader, tvNoteHeader, tvLocationHeader, collectionNameView);
            FontCache.apply(FontCache.getCondensedRegular(this), tvCertificationView, txtCustomRating, txtRating, txtImdbRating, txtTomatoesRating, txtMetacriticRating, tvBorrowedText);
        }
        playTrailerButton = (ImageView) findViewById(R.id.iconPlayTrailer);
        playMovieButton = (ImageView) findViewById(R.id.iconPlayMovie);
        // The listener reads the movie field at click time, so it plays whatever location the
        // movie holds then, not at setup.
        playMovieButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // updateViews hides the button for locations that fail this check. Rechecking here
                // still covers a click arriving after the movie field changed.
                if (isPlayableUrl(movie.getLocation()))
                {
                    // show movie
                    try
                    {
                        String strLocation = movie.getLocation();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLocation));
                        // setDataAndType sets the URI and the video MIME type together; setting
                        // them one at a time would clear the other value.
                        intent.setDataAndType(Uri.parse(strLocation), "video/*");
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        showCrouton(R.string.toast_no_media_player_available, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
                    }
                }

            }
        });

        collectionBackdropView = (ImageView) findViewById(R.id.imgCollectionBackdrop);
        // Resized only when the layout contains the backdrop view, taking its height from the
        // thumbWidth setting.
        if (collectionBackdropView != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) collectionBackdropView
                    .getLayoutParams();
            layoutParams.height = AppSettings.thumbWidth;
            collectionBackdropView.setLayoutParams(layoutParams);

        }

    }



    /**
     * Proves whether the String is a valid URL for playback with a movie player.
     *
     * @param strLocation
     *            A URL as String.
     * @return  <code>true</code> if URL is valid.
     */
    private boolean isPlayableUrl(String strLocation)
    {
        return !TextUtils.isEmpty(strLocation)
                && (strLocation.startsWith("file://")
                        || strLocation.startsWith("content://")
                        || strLocation.startsWith("http://")
                        || strLocation.startsWith("https://")
                        || strLocation.startsWith("smb://")
                        || strLocation.startsWith("ftp://"));
    }

    /**
     * Updates the current movie with values from another movie.
     *
     * @param loadedMovie
     *            Object where the actual values originate.
     */
    private void updateFromMovie(Movie loadedMovie)
    {
        // A null result leaves the movie untouched, including its reload date, so the next
        // reloadIfStale call treats the data as stale again.
        if (loadedMovie != null)
        {
            // Stamping the reload time first lets reloadIfStale treat this copy as fresh for the
            // next ten days, even if the save below fails.
            movie.setReloadDate(System.currentTimeMillis());
            movie.setTitle(loadedMovie.getTitle());
            // Compares the exact runtime class, so subclasses of the public activity do not take
            // over the loaded custom title.
            if (this.getClass() == ShowPublicMovieDetailsActivity.class)
            {
                movie.setCustomTitle(loadedMovie.getCustomTitle());
            }
            // Text fields are only overwritten when the loaded value is non-empty, so an empty
            // remote field never wipes data already stored.
            if (!TextUtils.isEmpty(loadedMovie.getGenres()))
            {
                movie.setGenre(loadedMovie.getGenres());
            }
            if (!TextUtils.isEmpty(loadedMovie.getDescription()))
            {
                movie.setDescription(loadedMovie.getDescription());
            }
            if (!TextUtils.isEmpty(loadedMovie.getActors()))
            {
                movie.setActors(loadedMovie.getActors());
            }
            if (!TextUtils.isEmpty(loadedMovie.getDirector()))
            {
                movie.setDirector(loadedMovie.getDirector());
            }
            if (!TextUtils.isEmpty(loadedMovie.getProducer()))
            {
                movie.setProducer(loadedMovie.getProducer());
            }
            if (!TextUtils.isEmpty(loadedMovie.getImdbId()))
            {
                movie.setImdbId(loadedMovie.getImdbId());
            }
            if (!TextUtils.isEmpty(loadedMovie.getProduction()))
            {
                movie.setProduction(loadedMovie.getProduction());
            }
            if (!TextUtils.isEmpty(loadedMovie.getCompanies()))
            {
                movie.setCompanies(loadedMovie.getCompanies());
            }
            if (!TextUtils.isEmpty(loadedMovie.getHomepage()))
            {
                movie.setHomepage(loadedMovie.getHomepage());
            }
            // Numeric fields follow the same rule: null or 0 (or negative) loaded values keep the
            // current ones. For example, a loaded budget of 0 leaves a stored budget of 5000000 as
            // it is.
            if (loadedMovie.getRevenue() != null && loadedMovie.getRevenue() > 0)
            {
                movie.setRevenue(loadedMovie.getRevenue());
            }
            if (loadedMovie.getBudget() != null && loadedMovie.getBudget() > 0)
            {
                movie.setBudget(loadedMovie.getBudget());
            }
            if (loadedMovie.getCollectionId() != null && loadedMovie.getCollectionId() > 0)
            {
                movie.setCollectionId(loadedMovie.getCollectionId());
            }
            if (loadedMovie.getDuration() != null && loadedMovie.getDuration() > 0)
            {
                movie.setDuration(loadedMovie.getDuration());
            }
            if (loadedMovie.getReleaseDate() != null)
            {
                // The year is derived from the release date through MediumBase.getDateInt; no
                // release date keeps the old year.
                movie.setYear(MediumBase.getDateInt(loadedMovie.getReleaseDate()));
            }
            // Image paths are only filled when the current one is empty, so images already set on
            // the movie are kept.
            if (TextUtils.isEmpty(movie.getBackdropPath()))
            {
                if (Threshold.reachesLimit(Log.DEBUG))
                {
                    Log.d(TAG, "updated backdrop images: " + loadedMovie.getBackdropPath());
                }
                movie.setBackdropPath(loadedMovie.getBackdropPath());
            }
            if (TextUtils.isEmpty(movie.getPosterPath()))
            {
                Log.d(TAG, "updated poster image: " + loadedMovie.getPosterPath());
                movie.setPosterPath(loadedMovie.getPosterPath());
            }
            // Characters are copied unconditionally, unlike the guarded fields above, so an empty
            // loaded value replaces the stored one.
            movie.setCharacters(loadedMovie.getCharacters());
            bindMedium((Medium) movie);
        }
    }

    /**
     * Rebinds the views from the current movie, then starts both background loaders. It is reached
     * from onResume and from both branches of reloadIfStale.
     */
    private void refreshViews(boolean animations)
    {
        updateViews(animations);
        bindMedium(getMovie());
        loadMovieData();
        loadRatings();
    }

    private void loadMovieData()
    {
        // Skipped while a details load is still running. saveResults clears the field when the
        // task finishes, so a later refresh can start a new one.
        if (movieLoader == null)
        {
            movieLoader = new MovieDetailsTask(
                    this, progressBar, imageLoader, actorsTable, actorsRecycler, certificationView,
                    collectionBackdropView, collectionNameView, playTrailerButton)
            {
                @Override
                protected void saveResults(Movie loadedMovie)
                {
                    super.saveResults(loadedMovie);
                    // Clearing the field after the inherited save lets the next refreshViews start
                    // a fresh details load.
                    BaseMovieDetailsActivity.this.movieLoader = null;
                }

                @Override
                protected void onPostExecute(Movie result)
                {
                    // Sends the result through saveResults so the loader field is cleared when the
                    // load ends.
                    saveResults(result);
                }
            };
            movieLoader.load(getMovie());
        }
    }

    private void loadRatings()
    {
        // Ratings only load when no ratings task is stored and the IMDb id is non-empty and
        // matches the pattern. The field is cleared only in onStop, so one ratings task runs per
        // visible period.
        if (ratingsLoader == null && !TextUtils.isEmpty(movie.getImdbId())
                && imdbIdPattern.matcher(movie.getImdbId()).find())
        {
            ratingsLoader = new RatingDetailsTask(ratingsView, progressBar);
            ratingsLoader.start(movie);
        }
    }

    @Override
    protected void onScrolled(int dx, int dy)
    {
        // Only portrait moves the title into the action bar.
        if (isPortrait())
        {
            int[] location = new int[2];
            // Screen coordinates are compared with the action bar height, which assumes the action
            // bar starts at the top of the screen.
            titleText.getLocationOnScreen(location);
            // For example, with an action bar 56 px high, a title at y=10 that is 40 px tall ends
            // at 50 ≤ 56. The title then counts as hidden, so it moves to the action bar and the
            // format icons are hidden.
            if (location[1] + titleText.getHeight() <= getSupportActionBar().getHeight())
            {
                getSupportActionBar().setTitle(title);
                getSupportActionBar().setSubtitle(subtitle);
                if (formatsLayout != null)
                {
                    formatsLayout.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                getSupportActionBar().setTitle(null);
                getSupportActionBar().setSubtitle(null);
                if (formatsLayout != null)
                {
                    formatsLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Replaces the movie reference only; views refresh on the next updateViews call.
     */
    public void setMovie(Movie movie)
    {
        this.movie = movie;
    }

    /**
     * Binds every view from the current movie field; the movie must be non-null. The transition is
     * only created when animations are requested; null means the binders apply changes without
     * animation.
     */
    protected void updateViews(boolean animations)
    {
        if (Threshold.reachesLimit(Log.DEBUG))
        {
            Log.d(TAG, "called updateViews");
        }

        Transition transition = animations ? new Transition() : null;
        formatsView.bind(movie, null);
        titleView.bind(movie);
        noteRow.bind(movie.getNote(), movie.getNote(), transition);
        // The location row gets null as its second argument when the location is playable, and the
        // location itself otherwise. The play button's visibility follows the same decision.
        if (isPlayableUrl(movie.getLocation()))
        {
            locationRow.bind(movie.getLocation(), null, transition);
            playMovieButton.setVisibility(View.VISIBLE);
        }
        else
        {
            locationRow.bind(movie.getLocation(), movie.getLocation(), transition);
            playMovieButton.setVisibility(View.GONE);
        }
        yearDurationView.bind(movie);
        genreRow.bind(movie.getGenres(), movie.getGenres(), transition);
        descriptionRow.bind(movie.getDescription(), movie.getDescription(), transition);
        directorRow.bind(FormatUtil.flattenNewlines(movie.getDirector()), movie.getDirector(), transition);
        actorsTable.bind(movie, transition);
        actorsRecycler.bind(movie,imageLoader, transition);
        producerRow.bind(FormatUtil.flattenNewlines(movie.getProducer()), movie.getProducer(), transition);
        companiesRow.bind(movie.getCompanies(), movie.getCompanies(), transition);
        productionRow.bind(movie.getProduction(), movie.getProduction(), transition);
        budgetRevenueView.bind(movie, transition);
        // Both arguments hang on the last-seen date: with a date the row gets prefixed long-format
        // text and the marker "true", and without one both are null.
        lastSeenRow.bind(movie.getLastSeen() != null ? getString(R.string.prefix_last_seen, FormatUtil.formatDateLong(movie.getLastSeen())) : null,
                movie.getLastSeen() != null ? "true" : null, transition);
        lentToView.bind(movie.getLentTo());
        ratingsView.bindUserRating(movie);
        certificationView.bind(movie);

        if (homepageButton != null)
        {
            if (!TextUtils.isEmpty(movie.getHomepage()))
            {
                homepageButton.setVisibility(View.VISIBLE);
                // A new listener is set on every bind and reads the homepage at click time.
                homepageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        BrowserLauncher.openUrl(BaseMovieDetailsActivity.this, movie.getHomepage(),
                                homepageButton);
                    }
                });
            }
            else
            {
                homepageButton.setVisibility(View.GONE);
            }
        }

        tagsView.bind(movie.getTags(), transition);

    }

    /**
     * Not called inside this class. Reloads by TMDb id when the movie has one and was never
     * reloaded, or was last reloaded more than 10 days ago. 10*24*60*60*1000 = 864,000,000 ms fits
     * in an int and is widened when added to the long reload date.
     */
    protected void reloadIfStale(final boolean animations)
    {
        if (movie.hasTmdbId()
                && (movie.getReloadDate() == null || movie.getReloadDate() + 10 * 24 * 60 * 60 * 1000 < System
                        .currentTimeMillis()))
        {
            // The field is kept so onStop can cancel the task. The callback merges the result into
            // the shared movie and then refreshes the views, which starts the details and ratings
            // loads.
            reloadTask = new AbstractLoadMovieTask(progressBar)
            {
                @Override
                public void onMovieLoaded(Movie movie)
                {
                    updateFromMovie(movie);
                    refreshViews(animations);
                    // Public lists are not written back; otherwise the merged movie is saved under
                    // its own source list.
                    if (!CurrentMediumList.getInstance().isPublicList())
                    {
                        try
                        {
                            MCContext.getDatabase().getMovieDao().saveMovie(
                                    BaseMovieDetailsActivity.this.movie,
                                    BaseMovieDetailsActivity.this.movie.getSourceList());
                        }
                        catch (MovieStoreException e)
                        {
                            // A MovieStoreException from the save opens the buy-app dialog instead
                            // of logging an error.
                            BuyAppDialog.showBuyAppDialog(BaseMovieDetailsActivity.this);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Error on reload.", e);
                        }
                    }
                }
            };
            reloadTask.load(movie.getTmdbId());
        }
        else
        {
            // No reload needed: the reload date is logged as a Date or null, and the views refresh
            // from the data already present.
            Log.v(TAG,
                    "Using present movie data. [tmdbId="
                            + movie.getTmdbId()
                            + "] [lastReloadDate="
                            + (movie.getReloadDate() != null ? new Date(movie.getReloadDate()) : null)
                            + "]");
            refreshViews(animations);
        }
    }

    public Movie getMovie() {
        return movie;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The intent's movie is read first; a movie kept in the saved state below replaces it, for
        // example after an orientation change.
        movie = (Movie) extras.getSerializable("show_movie");
        if (savedInstanceState != null && savedInstanceState.containsKey("show_movie"))
        {
            Movie savedMovie = (Movie) savedInstanceState.getSerializable("show_movie");
            if (savedMovie != null)
            {
                setMovie(savedMovie);
            }
        }
        // Without a movie the activity finishes and skips view setup. updateViews also
        // dereferences movie, so it must not run with a null movie.
        if (movie == null)
        {
            finish();
        }
        else
        {
            portrait = isPortrait();

            int contentWidth = getContentWidth(portrait);

            initViews(portrait, contentWidth);

            // With a custom title, that title leads and the original becomes the subtitle. For
            // example, custom "My Cut" and title "Film" give title "My Cut" and subtitle "(Film)".
            // Without one, the title is "Film" and the subtitle is null.
            title = TextUtils.isEmpty(movie.getCustomTitle()) ?
                    movie.getTitle() :
                    movie.getCustomTitle();
            subtitle = TextUtils.isEmpty(movie.getCustomTitle()) ?
                    null :
                    String.format("(%s)", movie.getTitle());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only stored private-list movies, with an id above 0, are reread from the database.
        // Android then calls onStart and onResume, which rebinds the views from the reread row. On
        // failure the old instance is kept and the error is logged.
        if (!CurrentMediumList.getInstance().isPublicList() && movie != null && movie.getId() > 0)
        {
            try
            {
                movie = getMovieStore().getMovieDao().getMovieById(
                        movie.getId(),
                        movie.getSourceList());
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error", e);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Every return to the foreground rebinds without animation and restarts any loader not
        // already running.
        refreshViews(false);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the current, possibly merged, movie so onCreate can restore it in place of the
        // intent's copy.
        if (getMovie() != null)
        {
            outState.putSerializable("show_movie", getMovie());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Starts the analytics session; onStop ends it.
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The reload task is cancelled but its field is kept. The ratings field is cleared, so
        // loadRatings can start a new ratings task after the activity returns.
        if (reloadTask != null)
        {
            reloadTask.cancel(true);
        }
        if (ratingsLoader != null)
        {
            ratingsLoader.cancel(true);
            ratingsLoader = null;
        }
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStop(this);
    }

}
