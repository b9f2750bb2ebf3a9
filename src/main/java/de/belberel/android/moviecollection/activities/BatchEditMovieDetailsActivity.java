/*
 * Lets the user overwrite chosen fields on a whole list of movies in one step. The movies arrive
 * as a serialized list under "movies_list", taken from the saved state or else from the intent
 * extras. Each field has a checkbox that decides whether applyChanges writes it, and focusing an
 * edit box or tapping the tags or formats row checks that box. Tags and formats are kept in the
 * fields tags, mediumFormatId and extendedFormatId, which the dialogs set and updateFormatLabels
 * shows. Saving runs from the menu through a confirmation dialog into saveMovies, whose background
 * task changes every movie, stores them all, and then either finishes or shows a toast.
 */
package de.belberel.android.moviecollection.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.converter.TagSetConverter;
import de.belberel.android.moviecollection.db.dao.MovieDao;
import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.ui.dialogs.ChooseFormatsDialog;
import de.belberel.android.moviecollection.ui.dialogs.ChooseTagDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BatchEditMovieDetailsActivity extends BaseMovieActivity {

    /**
     * Movies being edited, set once in onCreate; applyChanges changes these same objects in place
     * on the background thread before they are stored.
     */
    private List<Movie> movies = null;

    /**
     * One checkbox per field; only checked fields are written, so an unchecked field keeps each
     * movie's own value.
     */
    private CheckBox yearCheckBox;
    private CheckBox durationCheckBox;
    private CheckBox genreCheckBox;
    private CheckBox descriptionCheckBox;
    private CheckBox actorsCheckBox;
    private CheckBox directorCheckBox;
    private CheckBox producerCheckBox;
    private CheckBox noteCheckBox;
    private CheckBox productionCheckBox;
    private CheckBox companiesCheckBox;
    private CheckBox certificationCheckBox;
    private CheckBox homepageCheckBox;
    private CheckBox locationCheckBox;
    private CheckBox tagsCheckBox;
    private CheckBox mediaFormatCheckBox;
    private CheckBox videoContentCheckBox;

    /**
     * Input boxes read through readText, so a box that is blank or holds only spaces counts as
     * null.
     */
    private EditText yearEdit;
    private EditText durationEdit;
    private EditText genreEdit;
    private EditText descriptionEdit;
    private EditText actorsEdit;
    private EditText directorEdit;
    private EditText producerEdit;
    private EditText noteEdit;
    private EditText productionEdit;
    private EditText companiesEdit;
    private EditText certificationEdit;
    private EditText homepageEdit;
    private EditText locationEdit;
    private TextView tagsText;

    private LinearLayout allFormatsLayout;
    private LinearLayout movieNamesLayout;

    private TextView mediaFormatText;
    private TextView videoFormatText;
    private TextView audioFormatText;

    /**
     * Combined medium format selection from ChooseFormatsDialog, starting as OTHER;
     * updateFormatLabels turns it into names.
     */
    private int mediumFormatId = MediumFormat.OTHER.id;
    /**
     * Null means no video or audio selection; setFormats stores a dialog result of 0 as null.
     */
    private Integer extendedFormatId;

    /**
     * Current tag selection, replaced as a whole by showTags and written to the movies only when
     * tagsCheckBox is checked.
     */
    protected Set<Tag> tags = new HashSet<Tag>();

    /**
     * A {@link View.OnFocusChangeListener} implementation which checks the associated
     * {@link CheckBox} when its view gains focus, provided the <code>CheckBox</code> is
     * not checked yet.
     */
    public class CheckBoxFocusListener implements View.OnFocusChangeListener {

        private final CheckBox checkBox;

        public CheckBoxFocusListener(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Only gaining focus checks the box; losing focus never unchecks it, so the user must
            // uncheck by hand to leave a field alone.
            if (checkBox != null && !checkBox.isChecked() && hasFocus) {
                checkBox.setChecked(true);
            }
        }
    }
    ;

    /**
     * Builds one read-only row for the list of movie names, using the custom title when it is
     * non-empty and the plain title otherwise.
     */
    private View createMovieItemView(Movie movie) {
        TextView textView = (TextView)getLayoutInflater().inflate(R.layout.item_simple_text, null);
        textView.setText(TextUtils.isEmpty(movie.getCustomTitle()) ? movie.getTitle() : movie.getCustomTitle());
        if (AppSettings.useRobotoFont) {
            FontCache.apply(FontCache.getCondensedItalic(this), textView);
        }
        return textView;
    }

    /**
     * Trims the text and turns an empty result into null, e.g. "  " gives null and " 1999 " gives
     * "1999"; a checked field with a blank box therefore clears that field on every movie.
     */
    private String readText(EditText editText) {
        final String s = editText.getText().toString().trim();
        return TextUtils.isEmpty(s) ? null : s;
    }

    /**
     * Callback target of the formats dialog; a video format of 0 becomes null, which shows as NONE
     * for both video and audio and is written as null.
     */
    private void setFormats(int mediumFormat, int videoFormat) {
        this.mediumFormatId = mediumFormat;
        this.extendedFormatId = videoFormat == 0 ? null : videoFormat;

        //update labels
        updateFormatLabels();
    }

    /**
     * The current tags are passed in, so the dialog opens with the earlier selection.
     */
    private void showTagDialog(View view) {

        new ChooseTagDialog(this, tags) {

            @Override
            public void onTagsChosen(Set<Tag> selectedTags) {
                showTags(selectedTags);
            }
        }.show();

    }

    /**
     * Replaces the tag set with the dialog result and shows one tag name per line, in the set's
     * iteration order.
     */
    private void showTags(Set<Tag> selectedTags) {
        tags = selectedTags;
        StringBuilder sb = new StringBuilder();
        for (Tag aTag : selectedTags) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(aTag.getName());
        }
        tagsText.setText(sb.toString());

    }

    /**
     * Writes every checked field onto the given movie and returns that same instance; text fields
     * get the trimmed text or null.
     */
    private Movie applyChanges(Movie movie) {
        if (genreCheckBox.isChecked()) {
            movie.setGenre(readText(genreEdit));
        }

        if (descriptionCheckBox.isChecked()) {
            movie.setDescription(readText(descriptionEdit));
        }

        if (actorsCheckBox.isChecked()) {
            movie.setActors(readText(actorsEdit));
        }

        if (noteCheckBox.isChecked()) {
            movie.setNote(readText(noteEdit));
        }

        if (directorCheckBox.isChecked()) {
            movie.setDirector(readText(directorEdit));
        }

        if (producerCheckBox.isChecked()) {
            movie.setProducer(readText(producerEdit));
        }

        if (productionCheckBox.isChecked()) {
            movie.setProduction(readText(productionEdit));
        }

        if (companiesCheckBox.isChecked()) {
            movie.setCompanies(readText(companiesEdit));
        }

        if (certificationCheckBox.isChecked()) {
            movie.setCertifications(readText(certificationEdit));
        }

        if (homepageCheckBox.isChecked()) {
            movie.setHomepage(readText(homepageEdit));
        }

        if (locationCheckBox.isChecked()) {
            movie.setLocation(readText(locationEdit));
        }

        if (yearCheckBox.isChecked()) {
            try {
                //cleared first, so invalid input leaves no value
                movie.setYear(null);
                // A blank box gives null, and Integer.parseInt(null) throws NumberFormatException
                // too, so blank input also leaves the year null.
                movie.setYear(Integer.parseInt(readText(yearEdit)));
            } catch (NumberFormatException e) {
                //IGNORE
            }
        }

        if (durationCheckBox.isChecked()) {
            try {
                //cleared first, so invalid input leaves no value
                movie.setDuration(null);
                movie.setDuration(Integer.parseInt(readText(durationEdit)));
            } catch (NumberFormatException e) {
                //IGNORE
            }
            // Zero or negative input, e.g. "0" or "-5", parses without error but is then cleared
            // to null.
            if (movie.getDuration() != null && movie.getDuration() <= 0) {
                movie.setDuration(null);
            }
        }

        if (tagsCheckBox.isChecked()) {
            // Tags are stored as an id string built by TagSetConverter from the current set.
            movie.setTags(TagSetConverter.toIdString(tags));
        }

        if (mediaFormatCheckBox.isChecked()) {
            movie.setFormatId(mediumFormatId);
        }

        if (videoContentCheckBox.isChecked()) {
            // A null or negative extended format id is stored as null.
            movie.setExtendedFormats(extendedFormatId == null || extendedFormatId < 0 ? null : extendedFormatId);
        }

        return movie;
    }

    /**
     * Initiates a background task saving all movies
     */
    private void saveMovies() {
        // The task shows a wait message first, changes and saves the movies off the UI thread, and
        // reports back in onPostExecute on the UI thread.
        new AsyncTask<Object, Integer, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    MovieDao movieDao = getMovieStore().getMovieDao();

                    for (Movie movie : movies) {
                        applyChanges(movie);
                        // Every movie's entry in the shared medium list is updated before the
                        // single DAO call below.
                        CurrentMediumList.getInstance().updateMedium(movie);
                    }
                    // All movies are saved in one call against the current list, and the cached
                    // mediums are cleared only after that call returns.
                    movieDao.saveMovies(movies, CurrentMediumList.getInstance().getCurrentList());
                    CurrentMediumList.clearMediums();
                } catch (Exception e) {
                    Log.e("BatchEditMovieDetailsA", "Error", e);
                    // The exception is returned instead of thrown so that onPostExecute can tell
                    // failure (an Exception) from success (null).
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                dismissProgress();
                // On failure the activity stays open with the entered values so the user can try
                // again; only success closes it.
                if (o instanceof Exception) {
                    Toast.makeText(BatchEditMovieDetailsActivity.this, "Saving failed", Toast.LENGTH_LONG).show();
                    return;
                }
                finish();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressMessage(getString(R.string.dialog_please_wait), false);
            }
        }.execute(new Object());
    }

    /**
     * Each label is built by asking for the next matching format after the previous match until
     * the end marker (OTHER for medium, NONE for video and audio) comes back, joining names with
     * ", "; e.g. two matches give "A, B", and no match gives "NONE".
     */
    public void updateFormatLabels() {
        //format label
        final StringBuilder mediaSelection = new StringBuilder();
        MediumFormat next = null;
        do {
            next = MediumFormat.getNextMatchingFormat(mediumFormatId, next);
            // OTHER only ends the loop, so it never appears in the medium label.
            if (next == MediumFormat.OTHER) {
                break;
            }
            if (mediaSelection.length() > 0) {
                mediaSelection.append(", ");
            }
            mediaSelection.append(next.name);
        } while (true);
        mediaFormatText.setText(mediaSelection.length() > 0 ? mediaSelection.toString() : "NONE");

        // With no extended format selected, both the video and the audio labels show NONE.
        if (extendedFormatId != null) {
            //video label
            StringBuilder videoString = new StringBuilder();
            ExtendedFormat nextVideo = null;
            do {
                nextVideo = ExtendedFormat.nextMatchingVideoFormat(extendedFormatId, nextVideo);
                if (nextVideo == ExtendedFormat.NONE) {
                    break;
                }
                if (videoString.length() > 0) {
                    videoString.append(", ");
                }
                videoString.append(nextVideo.name);
            } while (true);
            videoFormatText.setText(videoString.length() > 0 ? videoString.toString() : "NONE");

            //audio label
            StringBuilder audioString = new StringBuilder();
            ExtendedFormat nextAudio = null;
            do {
                nextAudio = ExtendedFormat.nextMatchingAudioFormat(extendedFormatId, nextAudio);
                if (nextAudio == ExtendedFormat.NONE) {
                    break;
                }
                if (audioString.length() > 0) {
                    audioString.append(", ");
                }
                audioString.append(nextAudio.name);
            } while (true);
            audioFormatText.setText(audioString.length() > 0 ? audioString.toString() : "NONE");
        } else {
            videoFormatText.setText("NONE");
            audioFormatText.setText("NONE");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_edit_movie_details);

        initToolbar();

        // Restored state wins over the intent; only the intent path finishes on a missing or empty
        // list, and the return skips all view setup.
        if (savedInstanceState != null && savedInstanceState.containsKey("movies_list")) {
            movies = (List<Movie>)savedInstanceState.getSerializable("movies_list");
        } else {
            movies = (List<Movie>)getIntent().getExtras().getSerializable("movies_list");

            if (movies == null || movies.isEmpty()) {
                finish();
                return;
            }
        }

        // The subtitle shows how many movies are being edited.
        getSupportActionBar().setSubtitle(getString(R.string.actionbar_subtitle, movies.size()));

        // get views
        yearCheckBox = (CheckBox)findViewById(R.id.txtDetailYearHeader);
        durationCheckBox = (CheckBox)findViewById(R.id.txtDetailDurationHeader);
        genreCheckBox = (CheckBox)findViewById(R.id.txtDetailGenreHeader);
        descriptionCheckBox = (CheckBox)findViewById(R.id.txtDetailDescriptionHeader);
        actorsCheckBox = (CheckBox)findViewById(R.id.txtDetailActorsHeader);
        directorCheckBox = (CheckBox)findViewById(R.id.txtDetailDirectorHeader);
        producerCheckBox = (CheckBox)findViewById(R.id.txtDetailProducerHeader);
        noteCheckBox = (CheckBox)findViewById(R.id.txtDetailNoteHeader);
        productionCheckBox = (CheckBox)findViewById(R.id.txtDetailProduction);
        companiesCheckBox = (CheckBox)findViewById(R.id.txtDetailProductionCompanies);
        certificationCheckBox = (CheckBox)findViewById(R.id.txtDetailCertification);
        homepageCheckBox = (CheckBox)findViewById(R.id.txtDetailHomepage);
        locationCheckBox = (CheckBox)findViewById(R.id.txtDetailLocationHeader);
        tagsCheckBox = (CheckBox)findViewById(R.id.txtDetailTagsHeader);
        mediaFormatCheckBox = (CheckBox)findViewById(R.id.txtMediaSelectionHeader);
        videoContentCheckBox = (CheckBox)findViewById(R.id.txtVideoContentSelectionHeader);

        yearEdit = (EditText)findViewById(R.id.editTxtDetailYear);
        // Each box is tied to its own checkbox, so typing in a field marks it to be written.
        yearEdit.setOnFocusChangeListener(new CheckBoxFocusListener(yearCheckBox));
        durationEdit = (EditText)findViewById(R.id.editTextDetailDuration);
        durationEdit.setOnFocusChangeListener(new CheckBoxFocusListener(durationCheckBox));
        genreEdit = (EditText)findViewById(R.id.editTextDetailGenre);
        genreEdit.setOnFocusChangeListener(new CheckBoxFocusListener(genreCheckBox));
        descriptionEdit = (EditText)findViewById(R.id.editTextDetailDescription);
        descriptionEdit.setOnFocusChangeListener(new CheckBoxFocusListener(descriptionCheckBox));
        actorsEdit = (EditText)findViewById(R.id.editTextDetailActors);
        actorsEdit.setOnFocusChangeListener(new CheckBoxFocusListener(actorsCheckBox));
        directorEdit = (EditText)findViewById(R.id.editTextDetailDirector);
        directorEdit.setOnFocusChangeListener(new CheckBoxFocusListener(directorCheckBox));
        producerEdit = (EditText)findViewById(R.id.editTextDetailProducer);
        producerEdit.setOnFocusChangeListener(new CheckBoxFocusListener(producerCheckBox));
        noteEdit = (EditText)findViewById(R.id.editTextDetailNote);
        noteEdit.setOnFocusChangeListener(new CheckBoxFocusListener(noteCheckBox));
        productionEdit = (EditText)findViewById(R.id.editTextDetailProduction);
        productionEdit.setOnFocusChangeListener(new CheckBoxFocusListener(productionCheckBox));
        companiesEdit = (EditText)findViewById(R.id.editTextDetailProductionCompanies);
        companiesEdit.setOnFocusChangeListener(new CheckBoxFocusListener(companiesCheckBox));
        certificationEdit = (EditText)findViewById(R.id.editTextDetailCertification);
        certificationEdit.setOnFocusChangeListener(new CheckBoxFocusListener(certificationCheckBox));
        homepageEdit = (EditText)findViewById(R.id.editTextDetailHomepage);
        homepageEdit.setOnFocusChangeListener(new CheckBoxFocusListener(homepageCheckBox));
        locationEdit = (EditText)findViewById(R.id.editTextDetailLocation);
        locationEdit.setOnFocusChangeListener(new CheckBoxFocusListener(locationCheckBox));

        tagsText = (TextView)findViewById(R.id.editTextDetailTags);
        tagsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The tags box is checked before the dialog opens and stays checked even if the
                // dialog is closed without a choice.
                tagsCheckBox.setChecked(true);
                showTagDialog(view);
            }
        });

        allFormatsLayout = (LinearLayout)findViewById(R.id.llAllFormats);
        allFormatsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both format boxes are checked at once, and the dialog opens with the current
                // medium and extended ids.
                mediaFormatCheckBox.setChecked(true);
                videoContentCheckBox.setChecked(true);

                new ChooseFormatsDialog(BatchEditMovieDetailsActivity.this, mediumFormatId,
                        extendedFormatId) {

                    @Override
                    public void onFormatsSelected(int newFormatId, int newExtendedFormatId) {
                        setFormats(newFormatId, newExtendedFormatId);

                    }
                }.show();
            }
        });
        mediaFormatText = (TextView)findViewById(R.id.txtMediaSelection);
        videoFormatText = (TextView)findViewById(R.id.txtVideoSelection);
        audioFormatText = (TextView)findViewById(R.id.txtAudioSelection);

        movieNamesLayout = (LinearLayout)findViewById(R.id.llMovieNames);
        // Starting focus on the names list keeps it off the edit boxes, whose focus listeners
        // would otherwise check a box the user never touched.
        movieNamesLayout.requestFocus();
        for (Movie movie : movies) {
            movieNamesLayout.addView(createMovieItemView(movie));
        }

        if (AppSettings.useRobotoFont) {
            FontCache.apply(FontCache.getRegular(this), yearCheckBox, durationCheckBox,
                    genreCheckBox, descriptionCheckBox, actorsCheckBox, producerCheckBox,
                    directorCheckBox, noteCheckBox, mediaFormatCheckBox, videoContentCheckBox,
                    productionCheckBox, companiesCheckBox, certificationCheckBox, homepageCheckBox,
                    locationCheckBox, tagsCheckBox);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.batch_edit_movie_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Becomes false when the save item is handled here, so super is not called for it.
        boolean callSuper = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_title_caution);
                builder.setMessage(R.string.dialog_msg_override_movie_data);
                // Overwriting happens only after the user confirms; cancel just closes the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveMovies();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
                callSuper = false;
                break;
            default:
                break;
        }

        // Save returns true directly; every other item goes to the base class.
        return callSuper ? super.onOptionsItemSelected(item) : true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics start here is paired with the stop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }
}
