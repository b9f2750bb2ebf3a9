package de.belberel.android.moviecollection.ui.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.util.GridColumnCalculator;
import de.belberel.android.ui.view.CheckBoxTableGroup;

import java.util.List;

/**
 * Builds up a dialog with check boxes for medium, video and audio formats. When -Ok- was pressed the flags of the
 * selected check boxes are summed up and passed to {@link #onFormatsSelected(int, int)}.
 */
public abstract class ChooseFormatsDialog implements DialogInterface {
    private final AlertDialog dialog;


    /**
     * Builds up the dialog and sets initial settings calculated by flags
     *
     * @param activity      Activity of dialog, needed for host layout.
     * @param mediumFormats Current medium formats as flag (if 0 or no known format is set, dialog says no format
     *                      selected)
     * @param formats       Extended formats of a movie, list and series as flag (if 0 or no known format is set, dialog
     *                      says no format selected)
     */
    public ChooseFormatsDialog(BaseMovieActivity activity, int mediumFormats, Integer formats) {
        // The dialog is built once here, and later calls to show() reuse it.
        dialog = createDialog(activity, mediumFormats, formats);
    }


    /**
     * Creates the dialog with all format check boxes.
     *
     * @param activity      activity the dialog is shown in
     * @param mediumFormats flag of set formats of {@link de.belberel.android.moviecollection.db.entities.MediumFormat}
     * @param formats       flag of set {@link ExtendedFormat}s
     * @return a ready {@link android.app.AlertDialog.Builder#create()} dialog thats just needs to be shown.
     */
    private AlertDialog createDialog(final BaseMovieActivity activity, int mediumFormats, Integer formats) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View layout = activity.getLayoutInflater().inflate(R.layout.dialog_format_selection, null);
        final CheckBoxTableGroup mediaFormatSelection = (CheckBoxTableGroup) layout.findViewById(R.id.listMediaSelection);
        final CheckBoxTableGroup videoFormatSelection = (CheckBoxTableGroup) layout.findViewById(R.id.listVideoFormatSelection);
        final CheckBoxTableGroup audioFormatSelection = (CheckBoxTableGroup) layout.findViewById(R.id.listAudioFormatSelection);

        mediaFormatSelection.setColumnCount(GridColumnCalculator.getGoogleFormatColumns(activity));
        videoFormatSelection.setColumnCount(GridColumnCalculator.getUhdColumns(activity));
        audioFormatSelection.setColumnCount(GridColumnCalculator.getAudioDpl2Columns(activity));
        // Each group allows several checked boxes, because the results are combined as bit flags.
        mediaFormatSelection.setMultiSelection(true);
        videoFormatSelection.setMultiSelection(true);
        audioFormatSelection.setMultiSelection(true);

        //Add media formats
        CheckBox checkBox = null;
        for (MediumFormat format : MediumFormat.values()) {
            // OTHER gets no check box, so its flag never appears in the medium result, even if it
            // was set in mediumFormats.
            if (format != MediumFormat.OTHER) {
                checkBox = mediaFormatSelection.addCheckBox(format.name, format);

                // A format is pre-checked only if all bits of its id are set. For example, id 4 is
                // checked for mediumFormats 6 but not for 3.
                if ((format.id & mediumFormats) == format.id) {
                    checkBox.setChecked(true);
                }
            }

        }

        //Add formats
        for (ExtendedFormat extendedFormat : ExtendedFormat.values()) {
            // DIMENSION_3D and NONE get no check box, so their flags never reach formatSum.
            // Formats with ids at or above AUDIO_DTS_HD go to the audio group and lower ids to the
            // video group, so this split depends on audio ids being the highest.
            if (extendedFormat == ExtendedFormat.DIMENSION_3D || extendedFormat == ExtendedFormat.NONE) {
                //This cant be selected and is not selectable otherwise.
                checkBox = null;
            } else if (extendedFormat.id >= ExtendedFormat.AUDIO_DTS_HD.id) {
                checkBox = audioFormatSelection.addCheckBox(extendedFormat.name, extendedFormat);
            } else {
                checkBox = videoFormatSelection.addCheckBox(extendedFormat.name, extendedFormat);
            }
            // With formats null, no extended format box is pre-checked.
            if (checkBox != null && formats != null) {
                if ((formats & extendedFormat.id) == extendedFormat.id) {
                    checkBox.setChecked(true);
                }
            }
        }

        builder.setView(layout);
        builder.setTitle(R.string.dialog_title_format_selection);
        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                int mediaSum = 0;
                // Flags are OR-ed, so each id must be a distinct bit. For example, ids 1 and 4
                // give 5.
                for (Object checked : mediaFormatSelection.getCheckedValues()) {
                    mediaSum |= ((MediumFormat) checked).id;
                }

                int formatSum = 0;
                final List<Object> checkedValues = videoFormatSelection.getCheckedValues();
                // Video and audio selections are combined into the single extended formats value.
                checkedValues.addAll(audioFormatSelection.getCheckedValues());
                for (Object checked : checkedValues) {
                    formatSum |= ((ExtendedFormat) checked).id;
                }

                onFormatsSelected(mediaSum, formatSum);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }


    public void show() {
        dialog.show();
    }

    /**
     * @param mediaSelection    flags of the selected medium formats
     * @param extendedSelection flags of the selected extended formats
     */
    public abstract void onFormatsSelected(int mediaSelection, int extendedSelection);

    @Override
    public void cancel() {
        dialog.cancel();
    }


    @Override
    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.i(ChooseFormatsDialog.class.getSimpleName(), "Dismiss dialog", e);
        }
    }
}
