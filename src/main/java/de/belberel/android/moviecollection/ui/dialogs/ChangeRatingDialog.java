/*
 * Edits a rating from 0 to 10 with two pickers, the first for the whole number and the second for
 * the tenth. On confirm it combines the digits, writes the value with one decimal into the given
 * TextView, then calls onRatingSet. Cancel only closes the dialog.
 */
package de.belberel.android.moviecollection.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;

/**
 * Shows two number pickers to choose a rating and writes the chosen rating into the given TextView.
 */
public class ChangeRatingDialog implements DialogInterface {
    private final AlertDialog dialog;

    /**
     * Used only to reach the layout inflater in the constructor.
     */
    private final Activity activity;


    public ChangeRatingDialog(final Activity activity, final double ratingValue, final TextView textView) {
        this.activity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View layout = this.activity.getLayoutInflater().inflate(R.layout.dialog_edit_rating, null);
        final NumberPicker pick1 = (NumberPicker) layout.findViewById(R.id.dialogNumberPicker1);
        final NumberPicker pick2 = (NumberPicker) layout.findViewById(R.id.dialogNumberPicker2);
        pick1.setMinValue(0);
        pick1.setMaxValue(9);
        // The whole part is truncated, so 7.5 gives 7; any value of 10 or more shows 9.
        pick1.setValue(ratingValue >= 10 ? 9 : (int) ratingValue);
        pick1.setFadingEdgeLength(200);
        pick1.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pick2.setMinValue(0);
        pick2.setMaxValue(9);
        // The tenth is the first decimal digit: for 7.5, 75 minus 70 gives 5. A rating of 10 or
        // more sets both pickers to 9, which the OK handler turns back into 10.
        pick2.setValue(ratingValue >= 10 ? 9 : (int) (ratingValue * 10 - (int) ratingValue * 10));
        pick2.setFadingEdgeLength(200);
        pick2.setOverScrollMode(View.OVER_SCROLL_NEVER);

        builder.setView(layout);
        builder.setTitle(R.string.dialog_title_set_rating);
        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                int value1 = pick1.getValue();
                int value2 = pick2.getValue();
                String text;
                final double rating;
                // The pair 9 and 9 stands for exactly 10.0, so that is the highest value the
                // pickers can produce.
                if (value1 == 9 && value2 == 9) {
                    rating = 10d;
                    text = String.format("%.1f", rating);
                } else {
                    // For example, pickers 6 and 3 give 6 + 0.3 = 6.3.
                    rating = value1 + value2 / 10.0;
                    // String.format uses the default locale, so the separator may be a comma, as
                    // in "6,3".
                    text = String.format("%.1f", rating);
                }
                // The TextView is updated before the callback runs, so onRatingSet already sees
                // the new text.
                textView.setText(text);
                onRatingSet(rating);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        dialog = builder.create();
    }


    public void show() {
        dialog.show();
    }


    /**
     * Called after a new rating was set. Does nothing by default.
     *
     * @param rating <b>NEW</b> rating value between 0 and 10
     */
    public void onRatingSet(double rating) {
    }


    @Override
    public void cancel() {
        dialog.cancel();
    }


    /**
     * Exceptions while dismissing are only logged, so callers need not guard against a window that
     * has gone.
     */
    @Override
    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.i(ChangeRatingDialog.class.getSimpleName(), "Dismiss dialog", e);
        }
    }
}
