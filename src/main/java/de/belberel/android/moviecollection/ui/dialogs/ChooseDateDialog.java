package de.belberel.android.moviecollection.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import de.belberel.android.moviecollection.R;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dialog asks user for a date.
 *
 */
public abstract class ChooseDateDialog implements DialogInterface {

    private final AlertDialog dialog;

    /**
     * Creates the {@link ChooseDateDialog} but does <b>NOT</b> show it.
     * @param activity Activity that is used as container view @see  ChooseDateDialog#show()
     */
    public ChooseDateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout;
        try {
            // If this layout fails to inflate, the spinner variant is used. Both layouts must
            // contain a DatePicker with id dialogDatePickerLastSeen.
            layout = inflater.inflate(R.layout.dialog_edit_last_seen, null);
        } catch (Exception e) {
            Log.i("ChooseDateDialog", "Error inflating DatePicker. Android BUG.", e);
            layout = inflater.inflate(R.layout.dialog_edit_last_seen_spinner, null);
        }
        final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.dialogDatePickerLastSeen);

        builder.setView(layout);
        builder.setTitle(R.string.action_mark_as_seen);

        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                // The calendar starts at the current time and only year, month and day are
                // replaced. So the chosen date keeps the current time of day.
                GregorianCalendar calendar = new GregorianCalendar();
                // DatePicker months are zero-based like Calendar months, so they are passed on
                // unchanged.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                onDateChosen(calendar.getTime());
            }
        });
        builder.setNeutralButton(R.string.action_delete_list, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                // Null tells the callback to delete the current date value.
                onDateChosen(null);
            }
        });
        // Cancel does not call onDateChosen.
        builder.setNegativeButton(R.string.cancel, null);

        dialog = builder.create();
    }


    public void show() {
        dialog.show();
    }

    /**
     * Called when a date was chosen. Note that the date can be {@code null} if the user deletes the current date value.
     *
     * @param date chosen date value or {@code null}; the time of day is the time the date was chosen
     */
    public abstract void onDateChosen(final Date date);


    @Override
    public void cancel() {
        dialog.cancel();
    }


    @Override
    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.i(ChooseDateDialog.class.getSimpleName(), "Dismiss dialog", e);
        }
    }
}
