/*
 * Lets the user build a movie filter from optional parts: genres joined by OR or AND, medium
 * formats, video and audio formats, seen state and lent state. Each part has a check box that
 * shows or hides its controls and decides whether the part counts at all. On OK, mediumFilter
 * creates the FilterBuilder, the apply methods add their conditions to that same builder in turn,
 * and the result goes to onFilterDefined. Column counts for the check box tables are worked out
 * from the screen when the dialog is built.
 */
package de.belberel.android.moviecollection.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.filter.AbstractMediumFilter;
import de.belberel.android.moviecollection.filter.FilterBuilder;
import de.belberel.android.moviecollection.filter.GenreFilter;
import de.belberel.android.moviecollection.util.GridColumnCalculator;
import de.belberel.android.ui.view.CheckBoxTableGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterCreatorDialog implements DialogInterface {

    private final AlertDialog dialog;

    /**
     * Genres are shown in the given order; the same list is used to size the genre columns.
     */
    public FilterCreatorDialog(final Activity activity, final List<String> gesamtGenres) {
        dialog = createDialog(activity, gesamtGenres);
    }

    @SuppressLint("InflateParams")
    private AlertDialog createDialog(final Activity activity, final List<String> gesamtGenres) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        View vonView = activity.getLayoutInflater().inflate(R.layout.dialog_filter_creator, null);

        final CheckBox cbxfilterGenre = (CheckBox) vonView.findViewById(R.id.cbxfilterGenre);
        final CheckBoxTableGroup<String> genreSelectionTable = (CheckBoxTableGroup<String>) vonView.findViewById(R.id.genreSelectionTable);
        final RadioGroup radioGroupGenreOrAndGroup = (RadioGroup) vonView.findViewById(R.id.radioBtnGroupGenreOrAnd);
        final RadioButton radioBtnGenreOr = (RadioButton) vonView.findViewById(R.id.radioBtnGenreOr);

        // Genre names vary in length, so their column count is measured, while the format tables
        // use fixed calculations from GridColumnCalculator.
        genreSelectionTable.setColumnCount(genreColumnCount(activity, gesamtGenres));
        genreSelectionTable.setMultiSelection(true);
        // The genre check box controls both the genre table and the OR/AND choice.
        bindVisibility(cbxfilterGenre, genreSelectionTable, radioGroupGenreOrAndGroup);

        final CheckBox cbxfilterMedium = (CheckBox) vonView.findViewById(R.id.cbxfilterMediums);
        final CheckBoxTableGroup<MediumFormat> mediaSelectionTable = (CheckBoxTableGroup<MediumFormat>) vonView.findViewById(R.id.mediumSelectionTable);
        mediaSelectionTable.setColumnCount(GridColumnCalculator.getGoogleFormatColumns(activity));
        mediaSelectionTable.setMultiSelection(true);
        bindVisibility(cbxfilterMedium, mediaSelectionTable);

        final CheckBox cbxfilterVideo = (CheckBox) vonView.findViewById(R.id.cbxfilterVideoFormat);
        final CheckBoxTableGroup<ExtendedFormat> videoSelectionTable = (CheckBoxTableGroup<ExtendedFormat>) vonView.findViewById(R.id.videoSelectionTable);
        videoSelectionTable.setColumnCount(GridColumnCalculator.getUhdColumns(activity));
        videoSelectionTable.setMultiSelection(true);
        bindVisibility(cbxfilterVideo, videoSelectionTable);
                        
        final CheckBox cbxfilterAudio = (CheckBox) vonView.findViewById(R.id.cbxfilterAudioFormat);
        final CheckBoxTableGroup<ExtendedFormat> audioSelectionTable = (CheckBoxTableGroup<ExtendedFormat>) vonView.findViewById(R.id.audioSelectionTable);
        audioSelectionTable.setColumnCount(GridColumnCalculator.getAudioDpl2Columns(activity));
        audioSelectionTable.setMultiSelection(true);
        bindVisibility(cbxfilterAudio, audioSelectionTable);

        for (int i = 0; i < gesamtGenres.size(); i++) {
            String genre = gesamtGenres.get(i);
            genreSelectionTable.addCheckBox(genre, genre);
        }

        for (MediumFormat mediumFormat : MediumFormat.values()) {
            // OTHER gets no check box, so it can never be part of a medium filter.
            if (mediumFormat != MediumFormat.OTHER) {
                mediaSelectionTable.addCheckBox(mediumFormat.name, mediumFormat);
            }
        }
        
        // formats from AUDIO_DTS_HD upwards are audio formats, the ones below are video formats
        for (ExtendedFormat extendedFormat : ExtendedFormat.values()) {            
            if (extendedFormat != ExtendedFormat.DIMENSION_3D && extendedFormat != ExtendedFormat.NONE) {
                if (extendedFormat.id >= ExtendedFormat.AUDIO_DTS_HD.id) {
                    audioSelectionTable.addCheckBox(extendedFormat.name, extendedFormat);
                } else {
                    videoSelectionTable.addCheckBox(extendedFormat.name, extendedFormat);
                }
            }
        }

        final CheckBox cbxfilterGelesen = (CheckBox) vonView.findViewById(R.id.cbxfilterSeen);
        final RadioGroup radioBtnGroupGelesen = (RadioGroup) vonView.findViewById(R.id.radioBtnGroupSeen);
        final RadioButton radioBtnGelesen = (RadioButton) vonView.findViewById(R.id.radioBtnSeen);
        // For seen and borrowed, the check box only decides whether the part applies; the radio
        // group picks the true or false value.
        bindVisibility(cbxfilterGelesen, radioBtnGroupGelesen);
        
        final CheckBox cbxfilterLeihobjekt = (CheckBox) vonView.findViewById(R.id.cbxfilterBorrowed);
        final RadioGroup radioBtnGroupLeihobjekt = (RadioGroup) vonView.findViewById(R.id.radioBtnGroupBorrowed);
        final RadioButton radioBtnLeihobjekt = (RadioButton) vonView.findViewById(R.id.radioBtnBorrowed);
        bindVisibility(cbxfilterLeihobjekt, radioBtnGroupLeihobjekt);

        b.setView(vonView);
        b.setTitle(R.string.dialog_title_define_filter);
        b.setPositiveButton(R.string.ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The medium step must run first, because it creates the builder that the other
                // steps add to.
                FilterBuilder builder = mediumFilter(cbxfilterMedium, mediaSelectionTable);
                applyGenres(builder, cbxfilterGenre, radioBtnGenreOr, genreSelectionTable);
                                        
                applyVideoAudioFormats(builder, cbxfilterVideo, cbxfilterAudio, videoSelectionTable, audioSelectionTable);
                applySeen(builder, cbxfilterGelesen, radioBtnGelesen);
                applyBorrowed(builder, cbxfilterLeihobjekt, radioBtnLeihobjekt);
                onFilterDefined(builder);
            }
        });
        b.setNegativeButton(R.string.cancel, null);
        return b.create();
    }

    /**
     * Combines the checked medium format ids with bitwise OR into one value; for example, ids 1
     * and 4 give 5. When the medium part is off, a plain builder is returned, and if it is on with
     * nothing checked, byFormat gets 0.
     */
    private FilterBuilder mediumFilter(final CheckBox cbxfilterMedium, final CheckBoxTableGroup<MediumFormat> mediumSelection) {
        if (cbxfilterMedium.isChecked()) {
            final List<MediumFormat> selections = mediumSelection.getCheckedValues();
            int formatIds = 0;
            for (MediumFormat mediumFormat : selections) {
                formatIds |= mediumFormat.id;
            }
            if (selections != null) {
                return FilterBuilder.builder().byFormat(formatIds);
            }
        }
        return FilterBuilder.builder();
    }

    /**
     * Shows the given views while the trigger is checked and hides them when it is unchecked;
     * nothing changes until the trigger's state first changes, so the starting visibility is
     * whatever the views already have.
     */
    private void bindVisibility(final CheckBox trigger, final View... views) {
        trigger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (View view : views) {
                    view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void applyVideoAudioFormats(final FilterBuilder filterBuilder, final CheckBox cbxfilterVideo, final CheckBox cbxfilterAudio,
            final CheckBoxTableGroup<ExtendedFormat> videoSelectionTable,
            final CheckBoxTableGroup<ExtendedFormat> audioSelectionTable) {
        
        // Video and audio selections go into one list, so both end up in a single extended-format
        // mask.
        List<ExtendedFormat> formats = new ArrayList<ExtendedFormat>();
        if (cbxfilterVideo.isChecked()) {
            formats.addAll(videoSelectionTable.getCheckedValues());
        }
        if (cbxfilterAudio.isChecked()) {
            formats.addAll(audioSelectionTable.getCheckedValues());
        }
        
        int formatIds = 0;
        for (ExtendedFormat extendedFormat : formats) {
            formatIds |= extendedFormat.id;
            Log.w("", "Resolution:" + extendedFormat);
        }
        Log.w("", "formatIds=" + formatIds + " isAudioChecked=" + cbxfilterAudio.isChecked() + " isVideoChecked=" + cbxfilterVideo.isChecked());
        // The condition is added only for a positive mask; with both parts off or nothing checked
        // the mask is 0 and no extended-format condition applies. For example, a video id 2 and an
        // audio id 16 give 18.
        if (formatIds > 0) {
            filterBuilder.byExtendedFormat(formatIds);
        }

    }

    /**
     * A checked genre part with no genre selected adds nothing.
     */
    private void applyGenres(final FilterBuilder filterBuilder, final CheckBox cbxfilterGenre, final RadioButton radioBtnGenreOr,
            final CheckBoxTableGroup<String> genreSelectionTable) {
        if (cbxfilterGenre.isChecked()) {
            final List<String> selectedGenres = genreSelectionTable.getCheckedValues();
            if (!selectedGenres.isEmpty()) {
                if (radioBtnGenreOr.isChecked()) {
                    // OR mode builds one GenreFilter per genre and adds them together through a
                    // single byAnyOf call.
                    List<AbstractMediumFilter> filters = new ArrayList<AbstractMediumFilter>(selectedGenres.size());
                    for (String genre : selectedGenres) {
                        filters.add(new GenreFilter(null, genre));
                    }
                    filterBuilder.byAnyOf(filters.toArray(new AbstractMediumFilter[filters.size()]));
                } else {
                    // AND mode adds one byGenre condition per selected genre to the same builder.
                    for (String genre : selectedGenres) {
                        filterBuilder.byGenre(genre);
                    }
                }
            }
        }

    }

    // measures a check box holding the longest genre name to derive the column count
    private static int genreColumnCount(Activity activity, final List<String> gesamtGenres) {
        // Screen size serves only as an upper bound, so the check box is measured at its natural
        // width, capped at the screen width.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);

        CheckBox checkBox = new CheckBox(activity);
        String longestGenre = "";
        for (int i = 0; i < gesamtGenres.size(); i++) {
            String string = gesamtGenres.get(i);
            // Longest means most characters, not widest when drawn, and on a tie the first genre
            // is kept; with an empty list the box is measured without text.
            if (string.length() > longestGenre.length()) {
                checkBox.setText(string);
                longestGenre = string;
            }
        }
        checkBox.measure(widthMeasureSpec, heightMeasureSpec);
        int controlWidth = checkBox.getMeasuredWidth();
        return GridColumnCalculator.calculateColumnCount(controlWidth, activity);
    }

    @Override
    public void cancel() {
        dialog.cancel();
    }

    @Override
    public void dismiss() {
        // Any exception while dismissing is logged at info level instead of propagating.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.i("FilterCreatorDialog", "Dismiss dialog", e);
        }
    }

    /**
     * Receives the builder with all chosen conditions added; with every part off, it is a plain
     * builder from FilterBuilder.builder().
     */
    public abstract void onFilterDefined(FilterBuilder builder);

    private void applySeen(final FilterBuilder filterBuilder, final CheckBox cbxfilterGelesen, final RadioButton radioBtnGelesen) {
        if (cbxfilterGelesen.isChecked()) {
            // bySeen gets true when the seen radio button is checked and false for the other
            // choice.
            filterBuilder.bySeen(radioBtnGelesen.isChecked());
        }
    }

    /**
     * Protected, so subclasses can change how the borrowed part is applied; by default it adds
     * byLent with the radio button's state, and only when the control box is checked.
     */
    protected void applyBorrowed(final FilterBuilder builder, final CheckBox control, final RadioButton value) {
        if (control.isChecked()) {
            builder.byLent(value.isChecked());
        }
    }

    public void show() {
        dialog.show();
    }
}
