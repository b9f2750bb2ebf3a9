/*
 * Shows a stored TV series: its text fields, tags, rating, IMDb and homepage links, and an
 * expandable list of its seasons. onCreate takes the Series from the "show_series_details" extra
 * and finishes at once if it is null; otherwise initViews wires the views and click listeners. On
 * every restart and resume, applyStatusBarPadding rereads the series from the store for the
 * current list and calls showSeriesDetails to fill the views, so edits made in
 * EditSeriesDetailsActivity appear on return. setListViewHeightBasedOnChildren resizes the season
 * list each time it is filled or a group is toggled. In portrait, scrolling moves the title into
 * the action bar.
 */
package de.belberel.android.moviecollection.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.detail.SeriesRatingViewHandler;
import de.belberel.android.moviecollection.activities.detail.TagListBinder;
import de.belberel.android.moviecollection.activities.detail.TitleViewHandler;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.ui.adapter.SeasonExpandableListAdapter;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowSeriesDetailsActivity extends DetailsBaseActivity {

    private static final String TAG = "ShowSeriesDetailsActi";

    /**
     * The series on screen. applyStatusBarPadding replaces it with a copy reread from the store,
     * and the click listeners read it at the moment they fire.
     */
    private Series series = null;

    private TextView titleView;
    private TextView durationView;
    private TextView genreView;
    private TextView descriptionView;
    private TextView createdByView;
    private TextView networksView;
    private TextView noteView;
    private TextView originCountriesView;

    private TextView durationHeader;
    private TextView genreHeader;
    private TextView descriptionHeader;
    private TextView createdByHeader;
    private TextView networksHeader;
    private TextView noteHeader;
    private TextView originCountriesHeader;

    private SeriesRatingViewHandler ratingController;

    private ImageView imdbIcon = null;
    private ImageView homepageIcon = null;
    private ExpandableListView seasonsList;
    private LinearLayout tagWrapper;
    private TagListBinder tagViewHelper;
    private TitleViewHandler titleStyler;
    /**
     * Poster URL for a width of 10, computed in onCreate and handed to the season adapter as its
     * cacheKey.
     */
    private String cacheKey = null;

    /**
     * Sets the list's height to the sum of its rows, so the list's own height covers every row.
     * Each row view is made by the adapter and measured with measure(0, 0), an UNSPECIFIED spec,
     * and then the dividers between rows are added. Example: three rows of 48 px with a 2 px
     * divider give 144 + 2 × 2 = 148 px. A list without an adapter is left unchanged.
     */
    public static void setListViewHeightBasedOnChildren(final ListView listView) {
        final ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                final View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            final ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    /**
     * Visibility depends on text, while value is what gets displayed; every call here passes the
     * same string for both. An empty or null text hides the field together with its heading. A
     * null heading is allowed.
     */
    private void setTextOrHide(final TextView textView, final TextView headingView, final String value,
                               final String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
        } else {
            textView.setVisibility(View.GONE);
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills every view from the current series, hiding fields that have no data along with their
     * headings. The seasons go into an expandable adapter with exactly one group, titled with
     * seasons_header. Its children are maps that hold each Season under "entry", in the order of
     * getSeasons(). The child click listener relies on that order when it indexes getSeasons() by
     * childPosition.
     */
    private void showSeriesDetails(final boolean reloadData) {
        titleStyler.bind(series);
        // Duration is shown only when it is set and above zero; a value of 45, for example, is
        // formatted with prefix_duration. Null or 0 hides both the value and its heading.
        if ((series.getDuration() != null) && (series.getDuration() > 0)) {
            durationView.setText(((series.getDuration() != null) && (series.getDuration() > 0)) ? (getString(
                    R.string.prefix_duration, series.getDuration())) : null);
            durationView.setVisibility(View.VISIBLE);
            durationHeader.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
            durationHeader.setVisibility(View.GONE);
        }
        setTextOrHide(genreView, genreHeader, series.getGenres(), series.getGenres());
        setTextOrHide(descriptionView, descriptionHeader, series.getOverview(), series.getOverview());
        setTextOrHide(originCountriesView, originCountriesHeader, series.getOriginCountries(),
                series.getOriginCountries());

        setTextOrHide(createdByView, createdByHeader, series.getCreatedBy(), series.getCreatedBy());
        setTextOrHide(networksView, networksHeader, series.getNetworks(), series.getNetworks());
        setTextOrHide(noteView, noteHeader, series.getNote(), series.getNote());
        tagViewHelper.bind(series.getTags(), null);
        if ((series.getSeasons() != null) && !series.getSeasons().isEmpty()) {
            seasonsList.setVisibility(View.VISIBLE);
            final List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
            final Map<String, String> currentGroup = new HashMap<String, String>();
            currentGroup.put("group", getString(R.string.seasons_header));
            groupData.add(currentGroup);

            final List<List<Map<String, ?>>> childData = new ArrayList<List<Map<String, ?>>>();
            final List<Map<String, ?>> seasonsData = new ArrayList<Map<String, ?>>();
            for (final Season season : series.getSeasons()) {
                final Map<String, Object> seasonMap = new HashMap<String, Object>();
                seasonMap.put("entry", season);
                // Logging is gated by Threshold.reachesLimit, so the message string is built only
                // when that level passes.
                if (Threshold.reachesLimit(Log.DEBUG)) {
                    Log.d(TAG, "added season " + season.getSeasonNumber() + " name=" + season.getSeasonName());
                }
                seasonsData.add(seasonMap);
            }
            childData.add(seasonsData);
            final SeasonExpandableListAdapter seasonListAdapter = new SeasonExpandableListAdapter(
                    this,
                    cacheKey,
                    groupData,
                    new String[]{"group"},
                    new int[]{R.id.itemText},
                    childData,
                    new String[]{"entry"},
                    new int[]{R.id.itemText});
            seasonsList.setAdapter(seasonListAdapter);
        } else {
            seasonsList.setVisibility(View.GONE);
        }
        ratingController.bind(series);
        // The link icons are hidden when the series has no homepage or IMDb id, so their click
        // listeners run only when a value is present.
        homepageIcon.setVisibility(TextUtils.isEmpty(series.getHomepage()) ? View.GONE : View.VISIBLE);
        imdbIcon.setVisibility(TextUtils.isEmpty(series.getImdbId()) ? View.GONE : View.VISIBLE);

        bindMedium(series);
        // Sizing runs after the adapter is set because it measures the rows that adapter provides.
        // A failure is only logged, and the list keeps its earlier height.
        try {
            ShowSeriesDetailsActivity.setListViewHeightBasedOnChildren(seasonsList);
        } catch (final Exception e) {
            Log.w(TAG, "getListViewSize", e);
        }
    }

    /**
     * Looks up all views and attaches the click listeners. Because the listeners read the series
     * field when they fire, later reloads take effect without rebinding anything.
     */
    private void initViews(final boolean portrait, final int coverWidth) {

        titleView = (TextView) findViewById(R.id.txtDetailTitle);
        titleStyler = new TitleViewHandler(titleView, getResources().getColor(R.color.grey));
        durationHeader = (TextView) findViewById(R.id.txtDetailDurationHeader);
        durationView = (TextView) findViewById(R.id.txtDetailDuration);
        genreHeader = (TextView) findViewById(R.id.txtDetailGenreHeader);
        genreView = (TextView) findViewById(R.id.txtDetailGenre);
        descriptionHeader = (TextView) findViewById(R.id.txtDetailDescriptionHeader);
        descriptionView = (TextView) findViewById(R.id.txtDetailDescription);
        createdByHeader = (TextView) findViewById(R.id.txtDetailCreatedByHeader);
        createdByView = (TextView) findViewById(R.id.txtDetailCreatedBy);
        originCountriesHeader = (TextView) findViewById(R.id.txtDetailOriginCountriesHeader);
        originCountriesView = (TextView) findViewById(R.id.txtDetailOriginCountries);
        networksHeader = (TextView) findViewById(R.id.txtDetailNetworksHeader);
        networksView = (TextView) findViewById(R.id.txtDetailNetworks);
        noteHeader = (TextView) findViewById(R.id.txtDetailNoteHeader);
        noteView = (TextView) findViewById(R.id.txtDetailNote);
        seasonsList = (ExpandableListView) findViewById(R.id.llSeasonsList);
        tagWrapper = (LinearLayout) findViewById(R.id.tagWrapper);
        tagViewHelper = new TagListBinder(tagWrapper, this);

        final RelativeLayout ratingWrapper = (RelativeLayout) findViewById(R.id.layoutWrapRating);
        final TextView customRatingView = (TextView) findViewById(R.id.txtDetailCustomRating);
        ratingController = new SeriesRatingViewHandler(ratingWrapper, customRatingView, this);

        // With the Roboto setting on, the title gets the italic face and the values get the light
        // face. The custom rating uses condensed regular, and the headers use condensed light.
        if (AppSettings.useRobotoFont) {
            FontCache.apply(FontCache.getItalic(this), titleView);
            FontCache.apply(FontCache.getLight(this),
                    durationView,
                    genreView,
                    descriptionView,
                    createdByView,
                    networksView,
                    originCountriesView,
                    noteView);
            FontCache.apply(FontCache.getCondensedRegular(this), customRatingView);

            FontCache.apply(FontCache.getCondensedLight(this),
                    createdByHeader,
                    durationHeader,
                    genreHeader,
                    descriptionHeader,
                    networksHeader,
                    originCountriesHeader,
                    noteHeader);
        }

        imdbIcon = (ImageView) findViewById(R.id.imgImdbIcon);
        imdbIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                imdbIcon.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("imdb:///title/"
                        + series.getImdbId()));
                // fall back to the website when no IMDb app can handle the link
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    intent =
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://www.imdb.com/title/"
                                            + series.getImdbId()
                                            + "/"));
                }
                // If no app can handle the final intent, the user sees an alert crouton, and the
                // exception is sent to Google Analytics as non-fatal.
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    showCrouton(R.string.toast_no_imdb_or_browser_installed,
                            Style.ALERT);
                    EasyTracker.getInstance(ShowSeriesDetailsActivity.this).send(MapBuilder.createException(new StandardExceptionParser(ShowSeriesDetailsActivity.this, null)
                            .getDescription(Thread.currentThread().getName(), e), false).build());
                }
            }
        });

        homepageIcon = (ImageView) findViewById(R.id.imgHomepageIcon);
        homepageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                homepageIcon.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(series.getHomepage()));

                // Failing to open the homepage gives the same crouton as the IMDb link and is
                // reported the same way.
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    showCrouton(R.string.toast_no_imdb_or_browser_installed,
                            Style.ALERT);
                    EasyTracker.getInstance(ShowSeriesDetailsActivity.this).send(MapBuilder.createException(new StandardExceptionParser(ShowSeriesDetailsActivity.this, null)
                            .getDescription(Thread.currentThread().getName(), e), false).build());
                }
            }
        });

        // The listener expands or collapses the group itself and returns true, so the view does
        // not toggle the group a second time. The height is then recalculated because the number
        // of visible rows has changed.
        seasonsList.setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition,
                                        final long id) {
                if (Threshold.reachesLimit(Log.DEBUG)) {
                    Log.d(TAG, "onGroupClick, groupPos=" + groupPosition + " id=" + id);
                }
                parent.smoothScrollToPosition(groupPosition);
                if (parent.isGroupExpanded(groupPosition)) {
                    parent.collapseGroup(groupPosition);
                } else {
                    parent.expandGroup(groupPosition);
                }
                ShowSeriesDetailsActivity.setListViewHeightBasedOnChildren(seasonsList);
                return true;
            }
        });
        seasonsList.setOnChildClickListener(new OnChildClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition,
                                        final int childPosition, final long id) {
                if (Threshold.reachesLimit(Log.DEBUG)) {
                    Log.d(TAG, "onChildClick groupPosition=" + groupPosition
                            + " childPosition=" + childPosition + " id=" + id);
                }
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // Group 0 is the only group, so childPosition indexes series.getSeasons()
                // directly. The season details activity receives the whole series plus the chosen
                // season's id.
                if (groupPosition == 0) {
                    final Intent intent = new Intent(ShowSeriesDetailsActivity.this,
                            ShowSeriesSeasonDetailsActivity.class);
                    intent.putExtra("show_series_details", series);
                    intent.putExtra("season_id_details",
                            series.getSeasons().get(childPosition).getId());
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    /**
     * Rereads the series from the store when it has a database id above zero and a current list is
     * set; otherwise it keeps the series it already holds. A null result from the DAO leaves the
     * views as they are. Otherwise the series is redrawn.
     */
    private void applyStatusBarPadding() {
        if ((series != null) && (series.getId() > 0)) {
            if (CurrentMediumList.getInstance().getCurrentList() != null) {
                series = getMovieStore().getSeriesDao().getSeries(series.getId(), CurrentMediumList.getInstance()
                        .getCurrentList());
            }
        }
        if (series != null) {
            showSeriesDetails(true);
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_series_details;
    }

    /**
     * In portrait, the action bar shows the series title once the bottom of the title view has
     * scrolled up to the action bar's height on screen. Example: a top at 20 px plus a height of
     * 40 px gives 60 px, which is within a 96 px bar. While the title is below that line, both
     * title and subtitle are cleared.
     */
    @Override
    protected void onScrolled(final int first, final int visibleCount) {
        if (isPortrait()) {
            int[] onScreenLoc = new int[2];
            titleView.getLocationOnScreen(onScreenLoc);
            if (onScreenLoc[1] + titleView.getHeight() <= getSupportActionBar()
                    .getHeight()) {
                getSupportActionBar().setTitle(titleView.getText());
            } else {
                getSupportActionBar().setTitle(null);
                getSupportActionBar().setSubtitle(null);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheKey = getImageUrlProvider().getPosterUrlForWidth(10);
        series = (Series) getIntent().getExtras().getSerializable(
                "show_series_details");
        // Without a series the activity closes and initViews never runs. getExtras() itself must
        // be non-null.
        if (series == null) {
            finish();
        } else {
            final boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            final int coverWidth = portrait ? AppSettings.coverWidth :
                    AppSettings.getPortraitColumnWidthFromScreen(getWindowManager());
            initViews(portrait, coverWidth);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.show_series_details, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imdbIcon = null;
        homepageIcon = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // Editing is started without asking for a result. The changes show up because
            // onRestart and onResume reread the series from the store.
            case R.id.action_edit_series:
                final Intent intent = new Intent(this, EditSeriesDetailsActivity.class);
                intent.putExtra("series_details", series);
                startActivity(intent);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart Android also calls onResume, so the series is reread and drawn a second
        // time there.
        applyStatusBarPadding();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Draws the series on first show and on every return. bindMedium then runs once more, even
        // though showSeriesDetails has already called it for a non-null series.
        applyStatusBarPadding();
        bindMedium(series);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Google Analytics activity tracking starts here and stops in onStop, following the
        // activity's visible lifetime.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
