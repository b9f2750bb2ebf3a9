/*
 * An Android screen for editing a stored TV series record. onResume fills the form from the shared
 * `series` field, and applyFormToSeries writes the form back into it when saving or when instance
 * state is saved. The reload action refreshes the descriptive fields from a cache or a network
 * task. captureImage, bound to the save action, checks the title and duplicates, moves a temporary
 * cover into place, persists the series and returns it as the result. pickImageFromGallery, bound
 * to the add action, fetches remote details, filters out seasons already stored, lets the user
 * pick some, then loads the chosen seasons in parallel and saves them once a shared counter
 * reaches zero.
 */
package de.belberel.android.moviecollection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.network.NetworkUtils;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.converter.TagSetConverter;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.tasks.ImageLoadTask;
import de.belberel.android.moviecollection.tasks.LoadSeasonDetailsTask;
import de.belberel.android.moviecollection.tasks.LoadSeriesDetailsTask;
import de.belberel.android.moviecollection.net.tmdb.model.ImageInfo;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BuyAppDialog;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.Threshold;
import de.belberel.android.moviecollection.ui.dialogs.ChooseSeasonsDialog;
import de.belberel.android.moviecollection.ui.dialogs.ChooseTagDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class EditSeriesDetailsActivity extends BaseCoverEditActivity {

    private EditText titleEdit;
    private EditText customTitleEdit;
    private EditText genreEdit;
    private EditText runtimeEdit;
    private EditText overviewEdit;
    private EditText noteEdit;
    private EditText createdByEdit;
    private EditText homepageEdit;
    private TextView tagsView;
    private EditText originCountriesEdit;
    private EditText networksEdit;

    /**
     * Returns the trimmed text, or null when nothing is left after trimming. A field holding only
     * "  " is therefore stored as null rather than as an empty string.
     */
    private String getTrimmedText(EditText editText) {
        final String text = editText.getText().toString().trim();
        return TextUtils.isEmpty(text) ? null : text;
    }

    /**
     * The series being edited, set in onCreate from saved state or from the intent extra
     * "series_details". onCreate, onResume and most helpers dereference it without a null check.
     */
    private Series series = null;
    /**
     * Tags currently shown in tagsView. showTags replaces the set, and applyFormToSeries writes it
     * back as an id string through TagSetConverter.toIdString.
     */
    protected Set<Tag> tags = new HashSet<>();

    /**
     * Uses the cached copy when there is one and only goes to the network when Wi-Fi or
     * mobile data is connected; otherwise only a notice is shown and the form is unchanged.
     */
    private void loadSeriesByTmdbId(int tmdbId) {
        if (CacheManager.hasSeries(tmdbId)) {
            copySeriesToForm(CacheManager.getSeries(tmdbId));
        } else if (NetworkUtils.isWifiConnected(this) || NetworkUtils.isMobileConnected(this)) {
            // The task's showSeries callback refills the form through copySeriesToForm. The
            // anonymous subclass keeps a reference to this activity.
            new LoadSeriesDetailsTask(this) {
                @Override
                public void showSeries(Series series) {
                    copySeriesToForm(series);
                }
            }.execute(tmdbId);
        } else {
            showCrouton(R.string.toast_no_internet_connection, Style.ALERT);
        }
    }

    /**
     * The dialog starts from the current tag set. The set it returns replaces `tags` and the
     * displayed names through showTags.
     */
    private void showTagChooser(final View v) {
        new ChooseTagDialog(this, tags) {
            @Override
            public void onTagsChosen(Set<Tag> chosenTags) {
                showTags(chosenTags);
            }
        }.show();
    }

    private void setTextOrEmpty(EditText editText, String text) {
        editText.setText(text == null ? "" : text);
    }

    /**
     * Prunes the season list of freshly fetched series details in place before offering it.
     * Seasons numbered 0 or below are dropped, and so is any season whose number already exists in
     * this.series. Example: stored seasons 1 and 2 with fetched 0, 1, 2 and 3 leaves only 3, which
     * the dialog then offers. If nothing is left, an alert is shown instead.
     */
    private void chooseSeasons(Series series) {

        if (series == null || series.getSeasons() == null || series.getSeasons().isEmpty()) {
            return;
        }
        // An explicit iterator lets elements be removed while walking the list. Removing through
        // the list itself during a for-each would throw ConcurrentModificationException.
        Iterator<Season> iterator = series.getSeasons().iterator();
        while (iterator.hasNext()) {

            Season season = iterator.next();
            if (season.getSeasonNumber() <= 0) {
                iterator.remove();
                continue;
            }
            for (Season existing : this.series.getSeasons()) {
                if (existing.getSeasonNumber() == season.getSeasonNumber()) {
                    try {
                        Log.v("EditSeriesDetailsAct", "remove season which already exists:" + season);
                        iterator.remove();
                        // Leaving the inner loop after a removal matters, because a second
                        // iterator.remove for the same element would throw IllegalStateException.
                        break;
                    } catch (Exception e) {
                        Log.w("EditSeriesDetailsAct", "error occurred during removing", e);
                    }
                }
            }
        }

        if (!series.getSeasons().isEmpty()) {
            Log.d("EditSeriesDetailsAct", "choose seasons from new series details. [missingSeasonsSize="
                    + series.getSeasons().size() + "]");
            ChooseSeasonsDialog chooseSeasonsDialog = new ChooseSeasonsDialog(this, series) {
                @Override
                public void onSeasonsChosen(final List<Season> seasons) {
                    if (seasons != null && !seasons.isEmpty()) {
                        showProgressMessage(getString(R.string.loading), false);
                        // The counter starts at the number of chosen seasons, and each
                        // loadSeasonDetails callback decrements it. With three seasons the
                        // callbacks count 2, 1, 0, and only the one reaching zero saves and
                        // finishes.
                        AtomicInteger numResults = new AtomicInteger(seasons.size());
                        for (Season season : seasons) {
                            // Loaded seasons are added to the edited series, not the fetched one,
                            // so the final save covers the stored seasons plus the new ones.
                            loadSeasonDetails(EditSeriesDetailsActivity.this.series,
                                    CurrentMediumList.getInstance().getListId(), season.getSeasonNumber(), numResults);

                        }
                    }
                }
            };
            chooseSeasonsDialog.show();
        } else {
            showCrouton(R.string.toast_no_seasons_found, Style.ALERT);
        }

    }

    /**
     * Writes the form into the given series in place and returns that same object, so
     * onSaveInstanceState can serialize the result directly. The custom title becomes null when it
     * matches the title after trimming. For example, title "Lost" with custom title " Lost "
     * stores null.
     */
    private Series applyFormToSeries(Series series) {
        series.setTitle(titleEdit.getText().toString());
        series.setCustomTitle(customTitleEdit.getText().toString()
                .trim().equals(titleEdit.getText().toString().trim())
                ? null : customTitleEdit.getText().toString().trim());
        series.setGenres(getTrimmedText(genreEdit));
        series.setOverview(getTrimmedText(overviewEdit));
        series.setCreatedBy(getTrimmedText(createdByEdit));

        series.setOriginCountries(getTrimmedText(originCountriesEdit));
        series.setNetworks(getTrimmedText(networksEdit));

        series.setHomepage(getTrimmedText(homepageEdit));
        series.setNote(getTrimmedText(noteEdit));
        // The runtime is cleared first so that a failed parse leaves null instead of the previous
        // value. Both "abc" and an empty field fail, since getTrimmedText gives null and
        // Integer.parseInt(null) throws NumberFormatException.
        try {
            series.setEpisodeRuntime(null);
            series.setEpisodeRuntime(Integer.parseInt(getTrimmedText(runtimeEdit)));
        } catch (NumberFormatException e) {

        }
        // Inputs such as "0" or "-5" parse successfully but are treated as no runtime.
        if (series.getEpisodeRuntime() != null && series.getEpisodeRuntime() <= 0) {
            series.setEpisodeRuntime(null);
        }
        series.setTags(TagSetConverter.toIdString(tags));
        return series;
    }

    /**
     * Makes the given set the current tags and shows one name per line in the set's iteration
     * order; {Drama, Crime} gives two lines. An empty set clears the view.
     */
    private void showTags(Set<Tag> tags) {
        this.tags = tags;
        StringBuilder builder = new StringBuilder();
        for (Tag tag : tags) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(tag.getName());
        }
        tagsView.setText(builder.toString());
    }

    /**
     * Copies only descriptive fields from the fetched result; id, TMDb id, poster, note and tags of
     * the edited series are kept. Unsaved form edits are overwritten when the form is refilled.
     */
    private void copySeriesToForm(Series result) {
        series.setTitle(result.getTitle());
        series.setCustomTitle(result.getCustomTitle());
        series.setGenres(result.getGenres());
        series.setOverview(result.getOverview());
        series.setOriginCountries(result.getOriginCountries());
        series.setNetworks(result.getNetworks());
        series.setCreatedBy(result.getCreatedBy());

        series.setHomepage(result.getHomepage());
        series.setEpisodeRuntime(result.getEpisodeRuntime());
        fillFormFromSeries();

    }

    /**
     * Pushes the series fields into the form, with null shown as "". It runs on every onResume and
     * after copySeriesToForm, so it overwrites any text typed but not yet applied.
     */
    private void fillFormFromSeries() {
        setTextOrEmpty(titleEdit, series.getTitle());
        setTextOrEmpty(customTitleEdit, series.getCustomTitle());
        setTextOrEmpty(genreEdit, series.getGenres());
        setTextOrEmpty(overviewEdit, series.getOverview());
        setTextOrEmpty(originCountriesEdit, series.getOriginCountries());
        setTextOrEmpty(networksEdit, series.getNetworks());
        setTextOrEmpty(homepageEdit, series.getHomepage());
        setTextOrEmpty(createdByEdit, series.getCreatedBy());
        setTextOrEmpty(noteEdit, series.getNote());

        // This overrides the custom title set just above, so a custom title equal to the title is
        // shown blank. That matches applyFormToSeries, which stores that case as null.
        customTitleEdit.setText(series.getCustomTitle() != null
                && !series.getCustomTitle().equals(series.getTitle())
                ? series.getCustomTitle() : "");
        // The runtime is shown only when it is positive; null or a non-positive value leaves the
        // field empty.
        runtimeEdit.setText(series.getEpisodeRuntime() != null && series.getEpisodeRuntime() > 0
                ? series.getEpisodeRuntime() + "" : "");

        // Tags are rebuilt from the stored id string. When the converter returns null, the current
        // tag set and view are left as they are.
        Set<Tag> tags = TagSetConverter.fromIdString(series.getTags());
        if (tags != null) {
            showTags(tags);
        }
    }

    /**
     * Fetches remote details by TMDb id and passes them to chooseSeasons. Nothing happens when the
     * series has no TMDb id, and no cache or connectivity check is made here.
     */
    private void pickImageFromGallery() {
        if (series != null && series.getTmdbId() != null) {
            try {
                new LoadSeriesDetailsTask(this) {
                    @Override
                    public void showSeries(Series series) {
                        chooseSeasons(series);
                    }
                }.execute(series.getTmdbId());
            } catch (Exception e) {
                Log.w("EditSeriesDetailsAct", "Error on load series data.", e);
            }
        }
    }

    /**
     * The form is applied first so the checks below see the current input. Saving is refused with
     * an alert when the title is empty.
     */
    private void captureImage() {
        applyFormToSeries(series);

        if (TextUtils.isEmpty(series.getTitle())) {
            Crouton.makeText(this, R.string.warning_no_title, Style.ALERT).show();
        } else if (!(series.getId() >= 0) && series.getTmdbId() != null
                && series.getTmdbId() > 0
                && getMovieStore().getSeriesDao().findSeriesByTmdbId(series.getTmdbId(),
                CurrentMediumList.getInstance().getTableName()) != null) {
            Crouton.makeText(this, R.string.toast_series_already_exists, Style.ALERT).show();
        } else {
            // The temporary image replaces the poster only when it exists and is not already the
            // poster file; the old cover file is deleted once the image has been moved.
            if (tmpImageFile != null && tmpImageFile.exists() && !tmpImageFile.getAbsolutePath().equals(series.getPosterPathToFile())) {

                // When renameTo returns false, the poster path stays unchanged and saving still
                // continues.
                File destFile = new File(newImagePath());
                if (tmpImageFile.renameTo(destFile)) {
                    Log.e("EditSeriesDetailsAct", "image successfully moved to cover folder");

                    // The old cover is deleted only when it is a local file other than the
                    // destination, so the newly moved image is never removed.
                    if (series.isPosterFilePath()) {
                        File oldCover = new File(series.getPosterPathToFile());
                        if (oldCover.exists() && !oldCover.getAbsolutePath().equals(destFile.getAbsolutePath())) {
                            Log.e("EditSeriesDetailsAct", "Delete old movie cover: "
                                    + oldCover.getAbsolutePath());
                            oldCover.delete();
                        }
                    }

                    // A local poster is stored as a "file:"-prefixed absolute path.
                    series.setPosterPath("file:" + destFile.getAbsolutePath());
                }
            }
            try {
                // The id is read after saving. A positive id clears the cached medium lists and
                // returns the series under "series_result" with RESULT_OK; any other id gives
                // RESULT_CANCELED. Either way the activity finishes.
                getMovieStore().getSeriesDao().saveSeries(series, CurrentMediumList.getInstance().getCurrentList());
                if (series.getId() > 0) {
                    CurrentMediumList.clearMediums();
                    Intent intent = new Intent();
                    intent.putExtra("series_result", series);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            } catch (MovieStoreException e) {
                BuyAppDialog.showBuyAppDialog(this);
            } catch (Exception e) {
                Log.e("EditSeriesDetailsAct", "", e);
            }
        }
    }

    /**
     * Starts one task per season. Each result is appended to the given series' season list and the
     * shared counter is decremented. The callback that brings the counter to zero saves all of the
     * series' seasons with saveSeasons, hides the progress and finishes without setting a result.
     */
    public void loadSeasonDetails(final Series series, final int listId, final int seasonNumber, final AtomicInteger numResults) {
        new LoadSeasonDetailsTask(this) {
            @Override
            public void showSeason(Season season) {
                series.getSeasons().add(season);
                if (numResults.decrementAndGet() == 0) {
                    getMovieStore().getSeasonDao().saveSeasons(
                            series.getId(), listId,
                            series.getSeasons(), false);
                    dismissProgress();
                    finish();
                }
            }
        }.execute(series.getTmdbId(), seasonNumber);
    }

    @Override
    public void onCoverSelected(String coverUrl) {
        // Only the in-memory series changes here; it reaches storage on the next save.
        series.setPosterPath(coverUrl);
    }

    @Override
    public void onBackdropsSelected(Set<ImageInfo> backdropUrl) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_series_details);

        initToolbar();


        // Saved state takes priority over the intent extra so unsaved edits and the temporary
        // image survive recreation. A missing extras bundle on the intent is caught and ignored.
        if (savedInstanceState != null && savedInstanceState.containsKey("series_details")) {
            series = (Series) savedInstanceState.getSerializable("series_details");
            final String tmpImagePath = savedInstanceState.getString("tmp_image_path");
            if (tmpImagePath != null) {
                tmpImageFile = new File(tmpImagePath);
            }
        } else {
            try {
                series = (Series) getIntent().getExtras().getSerializable("series_details");
            } catch (NullPointerException e) {
            }
        }

        setCroutonAnchor((ViewGroup) findViewById(R.id.croutonAnchor));

        titleEdit = (EditText) findViewById(R.id.editTextDetailTitle);
        customTitleEdit = (EditText) findViewById(R.id.editTextDetailCustomTitle);
        genreEdit = (EditText) findViewById(R.id.editTextDetailGenre);
        runtimeEdit = (EditText) findViewById(R.id.editTextDetailDuration);
        overviewEdit = (EditText) findViewById(R.id.editTextDetailDescription);
        createdByEdit = (EditText) findViewById(R.id.editTxtDetailCreatedBy);
        originCountriesEdit = (EditText) findViewById(R.id.editTextDetailOriginCountries);
        networksEdit = (EditText) findViewById(R.id.editTextDetailNetworks);
        homepageEdit = (EditText) findViewById(R.id.editTextDetailHomepage);
        noteEdit = (EditText) findViewById(R.id.editTextDetailNote);
        tagsView = (TextView) findViewById(R.id.editTextDetailTags);
        tagsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagChooser(v);
            }
        });
        final TextView titleView = (TextView) findViewById(R.id.txtDetailTitleHeader);
        final TextView customTitleView = (TextView) findViewById(R.id.txtDetailCustomTitleHeader);
        final TextView genresView = (TextView) findViewById(R.id.txtDetailGenreHeader);
        final TextView runtimeView = (TextView) findViewById(R.id.txtDetailDurationHeader);
        final TextView overviewView = (TextView) findViewById(R.id.txtDetailDescriptionHeader);
        final TextView createdByView = (TextView) findViewById(R.id.txtDetailCreatedByHeader);
        final TextView originCountriesView = (TextView) findViewById(R.id.txtDetailOriginCountriesHeader);
        final TextView networksView = (TextView) findViewById(R.id.txtDetailNetworksHeader);
        final TextView homepageView = (TextView) findViewById(R.id.txtDetailHomepage);
        final TextView noteView = (TextView) findViewById(R.id.txtDetailNoteHeader);
        final TextView tagsHeaderView = (TextView) findViewById(R.id.txtDetailTagsHeader);

        if (AppSettings.useRobotoFont) {
            FontCache.apply(FontCache.getRegular(this), titleView, customTitleView,
                    createdByView, runtimeView, genresView, overviewView, networksView,
                    originCountriesView, noteView, homepageView, tagsHeaderView);
        }


        setupCoverView();

        // A cover tap opens the image chooser only for a series with a positive TMDb id. The edit
        // icon is hidden below under the opposite condition.
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (series != null && series.getTmdbId() != null && series.getTmdbId() > 0) {
                    loadMediumImages(series, ImageLoadTask.ImageType.SERIES_COVER,
                            series.getTmdbId());
                }
            }
        });

        final ImageView coverEditIcon = (ImageView) findViewById(R.id.imgDetailCoverEditIcon);
        if (series.getTmdbId() == null || series.getTmdbId() <= 0) {
            coverEditIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_series_details, menu);
        MenuItem reloadDataItem = menu.findItem(R.id.action_reload_data);
        if (reloadDataItem != null) {
            // Reload is offered only when the series has a positive TMDb id, the same condition
            // the cover click uses.
            reloadDataItem.setVisible(series != null && series.getTmdbId() != null
                    && series.getTmdbId() > 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_save:
                captureImage();
                handled = true;
                break;

            case R.id.action_reload_data:
                // Reloading goes through the cache first and overwrites the descriptive fields
                // typed in the form.
                if (series != null && series.getTmdbId() != null) {
                    loadSeriesByTmdbId(series.getTmdbId());
                }
                handled = true;
                break;

            case R.id.action_add:
                pickImageFromGallery();
                handled = true;
                break;
            default:

                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d("EditSeriesDetailsAct", "onResume newTempImage=" + tmpImageFile);
        }
        super.onResume();
        // The form is refilled from `series` on every resume. It therefore relies on
        // onSaveInstanceState or applyFormToSeries having captured edits beforehand.
        fillFormFromSeries();
        // A temporary image that exists on disk takes precedence over the stored poster.
        if (tmpImageFile != null && tmpImageFile.exists()) {
            Log.e("EditSeriesDetailsAct", "onResume is null || not exists:" + tmpImageFile);
            imageLoader.displayImage("file://" + tmpImageFile.getAbsolutePath(), coverView, imageOptions);
        } else {
            String seriesCoverPath;
            final boolean isFileLocation = series.isPosterFilePath();
            if (isFileLocation) {
                seriesCoverPath = series.getPosterPathToFile();
            } else {
                seriesCoverPath = getImageUrlProvider().getPosterUrl(series.getPosterPath(), this);
            }
            if (seriesCoverPath != null) {
                if (isFileLocation) {
                    imageLoader.displayImage("file://" + seriesCoverPath, coverView, imageOptions);
                } else {
                    imageLoader.displayImage(seriesCoverPath, coverView, imageOptions);
                }
            } else {
                imageLoader.displayImage("", coverView, imageOptions);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The form is applied first so the serialized copy holds unsaved edits. onCreate restores
        // it and onResume then refills the form from it.
        outState.putSerializable("series_details", applyFormToSeries(series));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics tracking is paired start and stop with onStart and onStop.
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStop(this);
    }
}
