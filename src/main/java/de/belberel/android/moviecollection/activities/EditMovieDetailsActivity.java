/*
 * Edits one movie's details in a form and stores them in a movie list. The movie comes from saved
 * state or from the intent extras, and the movie field is the only working copy. fillFormFromMovie
 * copies that object into the views, and fillMovieFromForm copies the views back into the same
 * object. Scans, format choices, tag choices, file picks and online reloads change the movie
 * directly and then refresh the form. onResume refreshes it again, which is why a result set in
 * onActivityResult shows up in the form. Saving checks the title and looks for duplicates, moves a
 * temporary cover into place, writes through the movie DAO and returns the movie to the caller.
 */
package de.belberel.android.moviecollection.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.network.NetworkUtils;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.converter.StringSetConverter;
import de.belberel.android.moviecollection.converter.TagSetConverter;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.MediumBase;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.tasks.AbstractLoadMovieTask;
import de.belberel.android.moviecollection.tasks.ImageLoadTask;
import de.belberel.android.moviecollection.net.tmdb.model.ImageInfo;
import de.belberel.android.moviecollection.search.CodeNotifier;
import de.belberel.android.moviecollection.ui.dialogs.ChooseDestinationListDialog;
import de.belberel.android.moviecollection.ui.dialogs.ChooseFormatsDialog;
import de.belberel.android.moviecollection.ui.dialogs.ChooseTagDialog;
import de.belberel.android.moviecollection.ui.dialogs.MediumAlreadyExistsDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BuyAppDialog;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.Threshold;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EditMovieDetailsActivity extends BaseCoverEditActivity {

    private EditText titleEdit;
    private EditText customTitleEdit;
    private EditText yearEdit;
    private EditText durationEdit;
    private EditText genreEdit;
    private EditText descriptionEdit;
    private EditText actorsEdit;
    private EditText directorEdit;
    private EditText producerEdit;
    private EditText noteEdit;
    private EditText customNumberEdit;
    private EditText imdbIdEdit;
    private EditText barcodeEdit;
    private EditText trailerUrlEdit;
    private EditText locationEdit;
    private EditText productionEdit;
    private EditText companiesEdit;
    private EditText certificationEdit;
    private EditText homepageEdit;
    private TextView tagsView;
    private TextView mediaFormatView;
    private TextView videoFormatView;
    private TextView audioFormatView;
    private ViewGroup allFormatsLayout;
    /**
     * The working copy that every handler reads and changes. A new, unsaved movie has a negative
     * id: onCreate creates one with -1, and saveMovie and storeMovie use the sign of the id to
     * tell new movies from stored ones.
     */
    private Movie movie = null;
    /**
     * Code type from the "code_type" intent extra. It is combined with scanCode into the
     * "TYPE|code" barcode that showBarcodeDialog offers.
     */
    private BarcodeFormat codeType = null;
    /**
     * Raw code from the "code" intent extra. The barcode offer appears only when this is non-empty
     * and codeType is non-null.
     */
    private String scanCode = null;
    /**
     * Set just before the barcode offer is shown, so later resumes do not show it again. It is not
     * written to the saved state, so a recreated activity can offer the barcode once more.
     */
    private boolean barcodeDialogShown;
    private View youTubeSearchView;
    private View fileSearchView;
    /**
     * The tag selection the form currently shows. showTags replaces it, and fillMovieFromForm
     * writes it into the movie as an id string.
     */
    protected Set<Tag> tags = new HashSet<Tag>();

    /**
     * Barcode and format id as they arrived in the intent. They are only set when the movie comes
     * from the extras. A restored instance leaves them at null and 0.
     */
    private String originalBarcode = null;
    private int originalFormatId = 0;

    /**
     * Builds the form and its click handlers and settles which movie and format apply. Restored
     * state has priority over the intent extras for both the movie and the format. The views are
     * only filled later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_movie_details);
        initToolbar();
        // On recreation the movie saved by onSaveInstanceState is used, so edits typed before the
        // restart are kept. The temporary cover file is restored too, if its path was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey("movie_details")) {
            movie = (Movie) savedInstanceState.getSerializable("movie_details");
            String tmpImagePath = savedInstanceState.getString("tmp_image_path");
            if (tmpImagePath != null) {
                tmpImageFile = new File(tmpImagePath);
            }
        } else {
            movie = (Movie) getIntent().getExtras().getSerializable("movie_details");
            if(movie != null) {
                originalBarcode = movie.getBarcode();
                originalFormatId = movie.getFormatId();
            }
        }
        MediumFormat format = null;
        // When the intent has no extras, getExtras() returns null, and the NullPointerException is
        // caught so the format simply stays null.
        try {
            format = (MediumFormat) getIntent().getExtras().getSerializable("media_format");
        } catch (NullPointerException npe) {
            // nothing to do
        }
        // A format from saved state replaces the one from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("media_format")) {
            format = (MediumFormat) savedInstanceState.getSerializable("media_format");
        }
        // A format is only assigned to a new movie (negative id) that has none yet (id <= 0); a
        // stored movie keeps its own. For example, a new movie with format id 0 and no
        // media_format extra gets AppSettings.defaultMediaFormat.
        if (movie == null) {
            movie = new Movie(-1);
            movie.setFormatId(format == null ? AppSettings.defaultMediaFormat : format.id);
        } else if (movie.getId() < 0 && movie.getFormatId() <= 0) {
            movie.setFormatId(format == null ? AppSettings.defaultMediaFormat : format.id);
        }
        setCroutonAnchor((ViewGroup) findViewById(R.id.croutonAnchor));
        codeType = (BarcodeFormat) (getIntent().getExtras().containsKey("code_type") ? getIntent().getExtras().getSerializable("code_type") : null);
        scanCode = getIntent().getExtras().getString("code");

        titleEdit = (EditText) findViewById(R.id.editTextDetailTitle);
        customTitleEdit = (EditText) findViewById(R.id.editTextDetailCustomTitle);
        yearEdit = (EditText) findViewById(R.id.editTxtDetailYear);
        durationEdit = (EditText) findViewById(R.id.editTextDetailDuration);
        genreEdit = (EditText) findViewById(R.id.editTextDetailGenre);
        descriptionEdit = (EditText) findViewById(R.id.editTextDetailDescription);
        actorsEdit = (EditText) findViewById(R.id.editTextDetailActors);
        directorEdit = (EditText) findViewById(R.id.editTextDetailDirector);
        producerEdit = (EditText) findViewById(R.id.editTextDetailProducer);
        noteEdit = (EditText) findViewById(R.id.editTextDetailNote);
        customNumberEdit = (EditText) findViewById(R.id.editTextDetailCustomNumber);
        imdbIdEdit = (EditText) findViewById(R.id.editTextDetailImdbId);
        barcodeEdit = (EditText) findViewById(R.id.editTextDetailBarcode);
        trailerUrlEdit = (EditText) findViewById(R.id.editTextDetailYouTubeTrailerId);
        productionEdit = (EditText) findViewById(R.id.editTextDetailProduction);
        companiesEdit = (EditText) findViewById(R.id.editTextDetailProductionCompanies);
        certificationEdit = (EditText) findViewById(R.id.editTextDetailCertification);
        homepageEdit = (EditText) findViewById(R.id.editTextDetailHomepage);
        locationEdit = (EditText) findViewById(R.id.editTextDetailLocation);

        tagsView = (TextView) findViewById(R.id.editTextDetailTags);
        // Tapping the tags line opens the tag chooser, which starts from the current selection.
        tagsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagChooser();
            }
        });


        allFormatsLayout = (ViewGroup) findViewById(R.id.llAllFormats);
        // The dialog starts from the movie's current media format and extended formats. The result
        // goes through setFormats, which updates the movie and refreshes the form.
        allFormatsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChooseFormatsDialog(EditMovieDetailsActivity.this, movie.getFormatId(), movie.getExtendedFormats()) {
                    @Override
                    public void onFormatsSelected(int mediaFormat, int extendedFormatId) {
                        setFormats(mediaFormat, extendedFormatId);
                    }
                }.show();
            }
        });
        mediaFormatView = (TextView) findViewById(R.id.txtMediaSelection);
        videoFormatView = (TextView) findViewById(R.id.txtVideoSelection);
        audioFormatView = (TextView) findViewById(R.id.txtAudioSelection);

        youTubeSearchView = findViewById(R.id.searchYouTubeTrailer);
        youTubeSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query comes from the movie object, not from the title fields, so text typed
                // since the last sync is not used. The custom title is preferred when set. Nothing
                // happens while the movie has no title.
                if (movie != null && !TextUtils.isEmpty(movie.getTitle())) {
                    Intent intent = new Intent(Intent.ACTION_SEARCH);
                    intent.setPackage("com.google.android.youtube");
                    intent.putExtra(SearchManager.QUERY, TextUtils.isEmpty(movie.getCustomTitle()) ? movie.getTitle() : movie.getCustomTitle());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        showCrouton(R.string.toast_no_youtube_application_installed, Style.ALERT);
                    }
                }
            }
        });
        fileSearchView = findViewById(R.id.searchFileLocation);
        fileSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user pick any openable video. Request code 10 is handled in
                // onActivityResult, which stores the returned data string as the movie's location.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    startActivityForResult(
                            Intent.createChooser(intent, "Choose video file"),
                            10);
                } catch (ActivityNotFoundException e) {
                    showCrouton(R.string.toast_no_file_chooser_available, Style.ALERT);
                }
            }
        });

        final TextView titleHeader = (TextView) findViewById(R.id.txtDetailTitleHeader);
        final TextView customTitleHeader = (TextView) findViewById(R.id.txtDetailCustomTitleHeader);
        TextView backdropsHeader = (TextView) findViewById(R.id.txtChooseBackdrops);
        backdropsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backdrop choice needs a TMDb id, because the images are loaded for that id. The
                // chosen set comes back through onBackdropsSelected.
                if (movie != null && movie.hasTmdbId()) {
                    loadMediumImages(movie, ImageLoadTask.ImageType.MOVIE_BACKDROP, movie.getTmdbId());
                }
            }
        });
        final TextView yearHeader = (TextView) findViewById(R.id.txtDetailYearHeader);
        final TextView durationHeader = (TextView) findViewById(R.id.txtDetailDurationHeader);
        final TextView genreHeader = (TextView) findViewById(R.id.txtDetailGenreHeader);
        final TextView descriptionHeader = (TextView) findViewById(R.id.txtDetailDescriptionHeader);
        final TextView actorsHeader = (TextView) findViewById(R.id.txtDetailActorsHeader);
        final TextView directorHeader = (TextView) findViewById(R.id.txtDetailDirectorHeader);
        final TextView producerHeader = (TextView) findViewById(R.id.txtDetailProducerHeader);

        final TextView imdbIdHeader = (TextView) findViewById(R.id.txtDetailImdbId);
        final TextView barcodeHeader = (TextView) findViewById(R.id.txtDetailBarcode);
        final TextView trailerUrlHeader = (TextView) findViewById(R.id.txtDetailYouTubeTrailerId);

        final TextView noteHeader = (TextView) findViewById(R.id.txtDetailNoteHeader);
        final TextView customNumberHeader = (TextView) findViewById(R.id.txtDetailCustomNumberHeader);
        final TextView mediaSelectionHeader = (TextView) findViewById(R.id.txtMediaSelectionHeader);
        final TextView videoContentHeader = (TextView) findViewById(R.id.txtVideoContentSelectionHeader);
        final TextView audioFormatHeader = (TextView) findViewById(R.id.txtAudioFormatSelectionHeader);

        final TextView productionHeader = (TextView) findViewById(R.id.txtDetailProduction);
        final TextView productionCompaniesHeader = (TextView) findViewById(R.id.txtDetailProductionCompanies);
        final TextView certificationHeader = (TextView) findViewById(R.id.txtDetailCertification);
        final TextView homepageHeader = (TextView) findViewById(R.id.txtDetailHomepage);

        final TextView locationHeader = (TextView) findViewById(R.id.txtDetailLocationHeader);
        final TextView tagsHeader = (TextView) findViewById(R.id.txtDetailTagsHeader);
        // The Roboto setting only changes the header fonts. The backdrops header gets the
        // condensed variant.
        if (AppSettings.useRobotoFont) {
            Typeface font = FontCache.getRegular(this);
            FontCache.apply(font, titleHeader, yearHeader, durationHeader, genreHeader, descriptionHeader,
                    actorsHeader, producerHeader, directorHeader, noteHeader, customNumberHeader,
                    customTitleHeader, imdbIdHeader, barcodeHeader, trailerUrlHeader,
                    mediaSelectionHeader, videoContentHeader, audioFormatHeader,
                    productionHeader, productionCompaniesHeader, certificationHeader, homepageHeader,
                    locationHeader, tagsHeader);
            Typeface styledFont = FontCache.getCondensedRegular(this);
            FontCache.apply(styledFont, backdropsHeader);
        }
        ImageView imgVwCoverEditIcon = (ImageView) findViewById(R.id.imgDetailCoverEditIcon);
        // The edit icon is hidden whenever the cover is not clickable, since the cover click below
        // also needs a TMDb id.
        if (!movie.hasTmdbId()) {
            imgVwCoverEditIcon.setVisibility(View.GONE);
        }
        setupCoverView();
        // The chosen cover comes back through onCoverSelected as a poster path.
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (movie != null && movie.hasTmdbId()) {
                    loadMediumImages(movie, ImageLoadTask.ImageType.MOVIE_COVER, movie.getTmdbId());
                }
            }
        });
    }

    /**
     * Returns the trimmed text, or null when nothing is left after trimming, so "  " becomes null
     * and blank fields are stored as null rather than as empty strings.
     */
    private String readText(EditText editText) {
        String text = editText.getText().toString().trim();
        if(TextUtils.isEmpty(text)) {
            return null;
        }
        return text;
    }

    /**
     * Reloading online data needs a TMDb id, so the reload action is only visible when the movie
     * has one.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_movie_details, menu);
        MenuItem item = menu.findItem(R.id.action_reload_data);
        if (item != null) {
            item.setVisible((movie != null && movie.hasTmdbId()));
        }
        return true;
    }

    /**
     * The handler for the save action syncs the form into the movie first. The movie is saved at
     * once when the current list is a movie list. Otherwise the user picks a destination list,
     * which becomes the movie's source list, and saving happens in that dialog's callback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_save:
                final Movie formMovie = fillMovieFromForm(movie);
                if (CurrentMediumList.getInstance().isMovieList()) {
                    saveMovie(formMovie);
                } else {
                    new ChooseDestinationListDialog(this, R.string.dialog_title_add_to_list, ListType.MOVIES) {
                        @Override
                        public void onListChosen(ListEntity list) {
                            formMovie.setSourceList(list);
                            saveMovie(formMovie);
                        }
                    }.show();
                }
                ret = true;
                break;
            case R.id.action_scan:
                startBarcodeScan();
                ret = true;
                break;
            case R.id.action_reload_data:
                // The guard repeats the menu's visibility rule in case the item is triggered
                // anyway.
                if (movie != null && movie.hasTmdbId()) {
                    reloadFromTmdb(movie.getTmdbId());
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * A cached copy is applied at once. When Wi-Fi or mobile data is connected, a fresh copy is
     * then loaded and applied over it. When offline, only the cached data (if any) is applied and
     * an alert is shown. The progress message is dismissed only from onMovieLoaded.
     */
    private void reloadFromTmdb(int tmdbId) {
        // use cached data first
        if (CacheManager.hasMovie(tmdbId)) {
            applyReloadedData(CacheManager.getMovie(tmdbId));
        }
        if (NetworkUtils.isWifiConnected(this) || NetworkUtils.isMobileConnected(this)) {
            showProgressMessage(getString(R.string.dialog_please_wait), false);
            AbstractLoadMovieTask loadTask = new AbstractLoadMovieTask(null) {

                @Override
                public void onMovieLoaded(Movie loadedMovie) {
                    applyReloadedData(loadedMovie);
                    dismissProgress();
                }
            };
            loadTask.execute(tmdbId);
        } else {
            showCrouton(R.string.toast_no_internet_connection, Style.ALERT);
        }
    }

    /**
     * Copies the online metadata over the working movie and refreshes the form, stamping the
     * reload time. Trailer, backdrop and poster are only filled when they are empty, so the user's
     * own choices stay. Note, barcode, location, tags, custom number and formats are not touched.
     * The form is rewritten from the movie, so text typed since the last sync is replaced.
     */
    private void applyReloadedData(Movie onlineMovie) {
        movie.setReloadDate(System.currentTimeMillis());
        movie.setActors(onlineMovie.getActors());
        movie.setDescription(onlineMovie.getDescription());
        movie.setDirector(onlineMovie.getDirector());
        movie.setGenre(onlineMovie.getGenres());
        movie.setImdbId(onlineMovie.getImdbId());
        movie.setProducer(onlineMovie.getProducer());
        movie.setTitle(onlineMovie.getTitle());
        movie.setCustomTitle(onlineMovie.getCustomTitle());
        if (TextUtils.isEmpty(movie.getTrailerUrl())) {
            movie.setTrailerUrl(onlineMovie.getTrailerUrl());
        }
        movie.setDuration(onlineMovie.getDuration());
        // The online copy carries a full release date. getDateInt reduces it to the value stored
        // as the year.
        movie.setYear(MediumBase.getDateInt(onlineMovie.getReleaseDate()));
        movie.setProduction(onlineMovie.getProduction());
        movie.setCompanies(onlineMovie.getCompanies());
        movie.setHomepage(onlineMovie.getHomepage());
        movie.setRevenue(onlineMovie.getRevenue());
        movie.setBudget(onlineMovie.getBudget());
        movie.setCollectionId(onlineMovie.getCollectionId());
        if (TextUtils.isEmpty(movie.getBackdropPath())) {
            movie.setBackdropPath(onlineMovie.getBackdropPath());
        }
        if (TextUtils.isEmpty(movie.getPosterPath())) {
            movie.setPosterPath(onlineMovie.getPosterPath());
        }
        movie.setCharacters(onlineMovie.getCharacters());
        fillFormFromMovie();
    }

    /**
     * Stores the chosen cover image path as the poster path. The image shown is reloaded on the
     * next onResume.
     */
    @Override
    public void onCoverSelected(String movieImagePath) {
        movie.setPosterPath(movieImagePath);
    }

    /**
     * The selected backdrops are stored as one string built by StringSetConverter.
     */
    @Override
    public void onBackdropsSelected(Set<ImageInfo> selectedBackdrops) {
        movie.setBackdropPath(StringSetConverter.toStorageString(selectedBackdrops));
    }

    /**
     * The ZXing scanner returns with IntentIntegrator.REQUEST_CODE. The built-in ScanCodeActivity
     * uses request code 2. Both paths end in onActivityResult.
     */
    private void startBarcodeScan() {
        if(AppSettings.useZxingScanner) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        } else {
            Intent intent = new Intent(this, ScanCodeActivity.class);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Handles the results of the two scanners and the file picker. Every result, handled here or
     * not, is also passed on to the base class. onResume runs after this and refills the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent scanResultData) {
        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, scanResultData);
                // An empty or cancelled scan leaves the barcode unchanged.
                if (scanningResult != null && !TextUtils.isEmpty(scanningResult.getContents())) {
                    BarcodeFormat barcodeFormat = BarcodeFormat.UNKNOWN;
                    try {
                        // If the format name cannot be mapped, the format stays UNKNOWN. If
                        // fromName returns null, the raw format name is used instead. For example,
                        // a failed mapping with contents 123 stores "UNKNOWN|123".
                        barcodeFormat = BarcodeFormat.fromName(scanningResult.getFormatName());
                    } catch (Exception e) {}
                    String barcodeString = scanningResult.getContents();
                    if(barcodeString != null) {
                        barcodeString = (barcodeFormat == null ? scanningResult.getFormatName() : barcodeFormat.name()) + "|" + barcodeString;
                        Crouton.makeText(this, "found code:" + barcodeString, Style.INFO).show();
                        movie.setBarcode(barcodeString);
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // ScanCodeActivity returns the content as a string and the format as a
                    // serializable extra. Both are joined into the same "FORMAT|content" form the
                    // ZXing path uses.
                    String scanContent = scanResultData.getStringExtra("SCAN_RESULT");
                    BarcodeFormat format = (BarcodeFormat)scanResultData.getSerializableExtra("SCAN_RESULT_FORMAT");

                    movie.setBarcode(format + "|" + scanContent);
                    fillFormFromMovie();
                } else {
                    showCrouton(R.string.toast_no_code_found, Style.ALERT);
                }
                break;
            case 10:
                // The picked item's data string is stored as the location, and an empty string
                // leaves the old location. A cancelled pick shows an alert instead.
                if (resultCode == RESULT_OK && scanResultData != null) {
                    String pathToFile = scanResultData.getDataString();
                    if (!TextUtils.isEmpty(pathToFile)) {
                        movie.setLocation(pathToFile);
                    }
                    fillFormFromMovie();
                } else {
                    showCrouton(R.string.toast_file_selection_aborted, Style.ALERT);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, scanResultData);
    }

    /**
     * An empty title is never saved. A new movie with a TMDb id is checked against its target
     * list: the source list when one was chosen, otherwise the current list. A missing list, or
     * one that is not a movie list, stops the save with an alert. When that list's table already
     * has the TMDb id, the user has to confirm before a second copy is stored.
     */
    private void saveMovie(final Movie movie) {
        if(!TextUtils.isEmpty(movie.getTitle())) {
            if(movie.getId() < 0 && movie.hasTmdbId()) {
                ListEntity list = movie.getSourceList() != null ? movie.getSourceList() : CurrentMediumList.getInstance().getCurrentList();
                if(list == null || list.getListType() != ListType.MOVIES.getId()) {
                    Crouton.showText(this, "Error", Style.ALERT);
                    return;
                }
                if(getMovieStore().getMovieDao().getMovieByTmdbId(movie.getTmdbId(), list.getListTableName()) != null) {

                    MediumAlreadyExistsDialog dialog = new MediumAlreadyExistsDialog(EditMovieDetailsActivity.this) {
                        @Override
                        public void onConfirmAdd() {
                            storeMovie(movie);
                        }
                    };
                    dialog.show();
                    return;
                }
            }
            storeMovie(movie);
        } else {
            Crouton.makeText(this, R.string.warning_no_title, Style.ALERT).show();
        }
    }

    /**
     * Stores the movie and closes the activity on success.
     */
    private void storeMovie(Movie movie) {
        // A reloaded cover is moved into the cover folder on save, unless it already is the poster
        // file. Once the move succeeds, any old local poster file is deleted and the poster path
        // is set to the new location.
        if (tmpImageFile != null && tmpImageFile.exists() && !tmpImageFile.getAbsolutePath().equals(movie.getPosterPathToFile())) {
                File newFile = new File(newImagePath());
                // If the rename fails, the poster path stays unchanged and the temporary file
                // stays where it is.
                if (tmpImageFile.renameTo(newFile)) {
                    Log.e("EditMovieDetailsActiv", "image successfully moved to cover folder");
                    if (movie.isPosterFilePath()) {
                        File imageFileLocal = new File(movie.getPosterPathToFile());
                        // The old file is only deleted when it is a different file from the one
                        // just moved in.
                        if (imageFileLocal.exists() && !imageFileLocal.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                            Log.e("EditMovieDetailsActiv", "Delete old movie cover: " + imageFileLocal.getAbsolutePath());
                            imageFileLocal.delete();
                        }
                    }
                    movie.setPosterPath("file:" + newFile.getAbsolutePath());
                }
        }
        CodeNotifier.notifyMovie(movie);
        if(originalBarcode != null && originalBarcode.equals(this.movie.getBarcode())
                && originalFormatId != this.movie.getFormatId()) {
        }
        try {
            // The movie goes into its chosen source list, or the current list when none was
            // chosen.
            getMovieStore().getMovieDao().saveMovie(
                    movie,
                    movie.getSourceList() != null ? movie.getSourceList() : CurrentMediumList.getInstance().getCurrentList());
            // A positive id after saving means the store accepted the movie. The cached medium
            // list is then cleared and the movie is returned as "movie_result". Otherwise the
            // activity closes with RESULT_CANCELED.
            if(movie.getId() > 0) {
                CurrentMediumList.clearMediums();
                Intent data = new Intent();
                data.putExtra("movie_result", movie);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } catch (MovieStoreException mse) {
            BuyAppDialog.showBuyAppDialog(this);
        } catch (Exception e) {
            Log.e("EditMovieDetailsActiv", "", e);
            Crouton.showText(this, "Error", Style.ALERT);
        }
    }

    /**
     * Makes the given set the current selection and lists the tag names one per line, in the set's
     * iteration order. An empty set clears the view.
     */
    private void showTags(Set<Tag> tags) {
        this.tags = tags;
        StringBuilder builder = new StringBuilder();
        Iterator<Tag> iterator = tags.iterator();
        while(iterator.hasNext()) {
            if(builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(iterator.next().getName());
        }
        tagsView.setText(builder.toString());
    }

    /**
     * The dialog starts from the current selection, and its result replaces it through showTags.
     */
    private void showTagChooser() {
        new ChooseTagDialog(this, tags) {
            @Override
            public void onTagsChosen(Set<Tag> tags) {
                showTags(tags);
            }
        }.show();

    }

    /**
     * Writes every form field into the given movie and returns that same object, not a copy. Both
     * save and onSaveInstanceState rely on this changing the working movie. The title is trimmed
     * but kept as "" when empty, which saveMovie then rejects. The custom title becomes null when
     * it equals the title: "Alien" in both fields stores null.
     */
    private Movie fillMovieFromForm(Movie input) {
        final Movie output = input;
        output.setTitle(titleEdit.getText().toString().trim());
        output.setCustomTitle(customTitleEdit.getText().toString().trim().equals(titleEdit.getText().toString().trim()) ? null : customTitleEdit.getText().toString().trim());
        output.setGenre(readText(genreEdit));
        output.setDescription(readText(descriptionEdit));
        output.setActors(readText(actorsEdit));
        output.setNote(readText(noteEdit));
        output.setDirector(readText(directorEdit));
        output.setProducer(readText(producerEdit));
        output.setBarcode(readText(barcodeEdit));
        output.setTrailerUrl(readText(trailerUrlEdit));
        output.setImdbId(readText(imdbIdEdit));
        output.setProduction(readText(productionEdit));
        output.setCompanies(readText(companiesEdit));
        output.setCertifications(readText(certificationEdit));
        output.setHomepage(readText(homepageEdit));
        output.setLocation(readText(locationEdit));
        try {
            // Each number is reset to null before parsing. An empty field reaches parseInt as null
            // and throws NumberFormatException, and text such as "abc" throws too, so in both
            // cases the value ends up null.
            output.setYear(null);
            output.setYear(Integer.parseInt(readText(yearEdit)));
        } catch (NumberFormatException nfe) {
            // nothing to do
        }
        try {
            output.setDuration(null);
            output.setDuration(Integer.parseInt(readText(durationEdit)));
        } catch (NumberFormatException nfe) {
            // nothing to do
        }
        // Zero or negative durations are stored as null: "0" and "-5" both become null. The custom
        // number below follows the same rule.
        if (output.getDuration() != null && output.getDuration() <= 0) {
            output.setDuration(null);
        }
        try {
            output.setCustomId(null);
            output.setCustomId(Integer.parseInt(readText(customNumberEdit)));
        } catch (NumberFormatException nfe) {
            // nothing to do
        }
        if (output.getCustomId() != null && output.getCustomId() <= 0) {
            output.setCustomId(null);
        }
        // tags
        output.setTags(TagSetConverter.toIdString(tags));
        return output;
    }

    /**
     * Refreshes the form from the movie and shows the cover on every resume. A temporary cover
     * file that exists takes priority, since it is a new cover not yet moved into place by
     * storeMovie. Otherwise a local poster file is loaded as a file URI, and a remote poster path
     * is turned into a URL by the image URL provider. The barcode offer is checked last.
     */
    @Override
    protected void onResume() {
        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d("EditMovieDetailsActiv", "onResume newTempImage=" + tmpImageFile);
        }
        super.onResume();
        fillFormFromMovie();
        if (tmpImageFile == null || !tmpImageFile.exists()) {
            boolean isFilePath = movie.isPosterFilePath();
            String posterPath = isFilePath ? movie.getPosterPathToFile() : getImageUrlProvider().getPosterUrl(movie.getPosterPath(), this);
            if(posterPath != null) {
                if (isFilePath) {
                    imageLoader.displayImage("file://" + posterPath, coverView, imageOptions);
                } else {
                    imageLoader.displayImage(posterPath, coverView, imageOptions);
                }
            } else {
                // Without any poster path, the loader is given an empty URI for the cover view.
                imageLoader.displayImage("", coverView, imageOptions);
            }
        } else {
            Log.e("EditMovieDetailsActiv", "onResume is null || not exists:" + tmpImageFile);
            imageLoader.displayImage("file://" + tmpImageFile.getAbsolutePath(), coverView, imageOptions);
        }
        showBarcodeDialog();
    }

    private void showBarcodeDialog() {
        // The offer appears only when the intent brought both a code and a code type and the movie
        // has no barcode yet. It is checked on every resume and offered once.
        if(barcodeDialogShown || TextUtils.isEmpty(scanCode) || codeType == null) {
            return;
        }
        if(!TextUtils.isEmpty(movie.getBarcode())) {
            return;
        }
        // The offered barcode uses the same "TYPE|code" form as scanned barcodes. Accepting it
        // sets both the movie and the edit field, because the field is what fillMovieFromForm
        // saves.
        final String barcode = codeType + "|" + scanCode;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_use_barcode, barcode));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                movie.setBarcode(barcode);
                barcodeEdit.setText(barcode);
            }
        });
        // The neutral button starts a scan instead, whose result arrives through onActivityResult.
        builder.setNeutralButton(R.string.btn_scan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBarcodeScan();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        AlertDialog dialog = builder.create();
        barcodeDialogShown = true;
        dialog.show();
    }

    /**
     * Rewrites every form view from the movie, overwriting anything typed since the last sync.
     * Call fillMovieFromForm first when typed edits must be kept.
     */
    private void fillFormFromMovie() {
        setTextOrEmpty(titleEdit, movie.getTitle());
        setTextOrEmpty(genreEdit, movie.getGenres());
        setTextOrEmpty(descriptionEdit, movie.getDescription());
        setTextOrEmpty(actorsEdit, movie.getActors());
        setTextOrEmpty(noteEdit, movie.getNote());
        setTextOrEmpty(barcodeEdit, movie.getBarcode());
        setTextOrEmpty(trailerUrlEdit, movie.getTrailerUrl());
        setTextOrEmpty(imdbIdEdit, movie.getImdbId());
        setTextOrEmpty(productionEdit, movie.getProduction());
        setTextOrEmpty(companiesEdit, movie.getCompanies());
        setTextOrEmpty(certificationEdit, movie.getCertifications());
        setTextOrEmpty(homepageEdit, movie.getHomepage());
        setTextOrEmpty(locationEdit, movie.getLocation());

        // Durations and custom numbers of zero or less show as empty fields. This matches
        // fillMovieFromForm, which stores them as null.
        durationEdit.setText((movie.getDuration() != null && movie.getDuration() > 0) ? ("" + movie.getDuration()) : "");
        yearEdit.setText(movie.getReleaseDateYear() != null ? String.valueOf(movie.getReleaseDateYear()) : "");
        // Newline-separated directors and producers are shown comma-separated. fillMovieFromForm
        // saves the field text as shown, so after a save the values are separated by ", ".
        directorEdit.setText(movie.getDirector() != null ? movie.getDirector().replaceAll("\n", ", ") : "");
        producerEdit.setText(movie.getProducer() != null ? movie.getProducer().replaceAll("\n", ", ") : "");
        customNumberEdit.setText(movie.getCustomId() != null && movie.getCustomId() > 0 ? ("" + movie.getCustomId()) : "");
        customTitleEdit.setText(movie.getCustomTitle() != null && !movie.getCustomTitle().equals(movie.getTitle()) ? movie.getCustomTitle() : "");

        StringBuilder formatsBuilder = new StringBuilder();
        MediumFormat mediumFormat = null;
        int i=0;
        System.out.println("getNextMatchingFormat: max=" + MediumFormat.MAX_VALUE);
        // Steps through the formats matching the movie's format id, each call continuing from the
        // previous result, until OTHER comes back. The names are joined with ", ", and the view
        // shows "NONE" when nothing matched. The counter stops the loop after at most 27 names.
        while((mediumFormat = MediumFormat.getNextMatchingFormat(movie.getFormatId(), mediumFormat)) != MediumFormat.OTHER) {
            if(formatsBuilder.length() > 0) {
                formatsBuilder.append(", ");
            }
            System.out.println("res:" + formatsBuilder.toString());
            formatsBuilder.append(mediumFormat.name);
            if(i++ > 25) {
                break;
            }
        }
        mediaFormatView.setText(formatsBuilder.length() > 0 ? formatsBuilder.toString() : "NONE");
        // Video and audio formats are both read from the one extended-format value, each walk
        // ending at NONE. A null value shows "NONE" for both.
        if(movie.getExtendedFormats() != null) {
            formatsBuilder = new StringBuilder();
            ExtendedFormat extendedFormat = null;
            while((extendedFormat = ExtendedFormat.nextMatchingVideoFormat(movie.getExtendedFormats(), extendedFormat)) != ExtendedFormat.NONE) {
                if(formatsBuilder.length() > 0) {
                    formatsBuilder.append(", ");
                }
                formatsBuilder.append(extendedFormat.name);
            }
            videoFormatView.setText(formatsBuilder.length() > 0 ? formatsBuilder.toString() : "NONE");
            formatsBuilder = new StringBuilder();
            extendedFormat = null;
            while((extendedFormat = ExtendedFormat.nextMatchingAudioFormat(movie.getExtendedFormats(), extendedFormat)) != ExtendedFormat.NONE) {
                if(formatsBuilder.length() > 0) {
                    formatsBuilder.append(", ");
                }
                formatsBuilder.append(extendedFormat.name);
            }
            audioFormatView.setText(formatsBuilder.length() > 0 ? formatsBuilder.toString() : "NONE");
        } else {
            videoFormatView.setText("NONE");
            audioFormatView.setText("NONE");
        }
        // Tags are only refreshed when the converter returns a set. Otherwise the current
        // selection stays.
        Set<Tag> tags = TagSetConverter.fromIdString(movie.getTags());
        if(tags != null) {
            showTags(tags);
        }
    }

    private void setTextOrEmpty(EditText view, String data) {
        view.setText(data == null ? "" : data);
    }

    /**
     * An extended-format value of 0 is stored as null, so the form shows "NONE" for video and
     * audio. The form is refreshed right away.
     */
    private void setFormats(int mediaFormat, int extendedFormats) {
        movie.setFormatId(mediaFormat);
        movie.setExtendedFormats(extendedFormats == 0 ? null : extendedFormats);
        fillFormFromMovie();
    }

    /**
     * Syncs the form into the movie before saving it, so typed edits survive recreation and are
     * restored in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("movie_details", fillMovieFromForm(movie));
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts analytics tracking for this activity. onStop ends it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStop(this);
    }
}
