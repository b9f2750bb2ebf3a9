/*
 * Asks whether to add a movie that already exists; Yes closes the dialog and then calls
 * onConfirmAdd, while No just closes it.
 */
package de.belberel.android.moviecollection.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import de.belberel.android.moviecollection.R;

@SuppressLint("InflateParams")
public abstract class MediumAlreadyExistsDialog implements DialogInterface {

    private final AlertDialog dialog;

    public MediumAlreadyExistsDialog(final Activity activity) {

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.add_movie);
        b.setMessage(R.string.movie_already_exists_question);
        b.setPositiveButton(android.R.string.yes, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing first means the callback runs with this dialog already closed.
                MediumAlreadyExistsDialog.this.dismiss();
                onConfirmAdd();
            }
        });
        b.setNegativeButton(android.R.string.no, null);

        dialog = b.create();
    }

    /**
     * Called only after the user picks Yes.
     */
    public abstract void onConfirmAdd();

    public void show() {
        dialog.show();
    }

    @Override
    public void cancel() {
        dialog.cancel();

    }

    @Override
    public void dismiss() {
        // Only IllegalArgumentException is caught and logged as a warning; any other exception
        // from dismissing propagates.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.w("MediumAlreadyExistsDial", "Dismiss dialog", e);
        }
    }

}
