/*
 * Wraps one AlertDialog that lets the user add a movie or series to the current list, whichever
 * CurrentMediumList reports. The search button hands the trimmed title and year to the subclass's
 * onSearch, and the scan button calls onScan. The "new" button creates an empty entity carrying
 * the typed title and opens the matching edit activity for a result. The dialog is built once in
 * the constructor, and show, cancel and dismiss all delegate to it.
 */
package de.belberel.android.moviecollection.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.EditMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.EditSeriesDetailsActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.util.AppSettings;

/**
 * Asks the user, wether he wants to:
 * <ul>
 * <li>Scan a bar code</li>
 * <li>Search by title</li>
 * <li>Create a new movie or series entry</li>
 * </ul>
 * User can not only select an action, but also abort the {@link AlertDialog}. Thus you have to decide whether you may
 * execute logic after showing this dialog or in the default methods. A good point for this is a {@link
 * android.content.DialogInterface.OnCancelListener} attached to the {@link android.content.DialogInterface}.
 */
@SuppressLint("InflateParams")
public abstract class AddMediumDialog implements android.content.DialogInterface {
    /**
     * Created once by the constructor and never replaced, so it is not null in show, cancel or
     * dismiss.
     */
    private final AlertDialog dialog;


    public AddMediumDialog(final Activity activity) {
        final CurrentMediumList currentList = CurrentMediumList.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflated without a parent because the AlertDialog supplies the window; the lint warning
        // is suppressed at class level for this.
        final View layout = activity.getLayoutInflater().inflate(R.layout.dialog_search_movie, null);
        final EditText titleEdit = (EditText) layout.findViewById(R.id.editTxtMovieSearchTitle);
        final EditText yearEdit = (EditText) layout.findViewById(R.id.edittextMovieSearchYear);

        builder.setView(layout);
        // The title is fixed at construction, while the "new" button checks the list kind again
        // when clicked.
        builder.setTitle(currentList.isMovieList() ? R.string.add_movie : R.string.add_series);


        builder.setPositiveButton(R.string.btn_search, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Both values are trimmed and may be empty strings; onSearch gets them
                // unvalidated, and the year stays text.
                String title = titleEdit.getText().toString().trim();
                String year = yearEdit.getText().toString().trim();
                onSearch(title, year);
            }
        });

        builder.setNeutralButton(R.string.btn_new, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                final String title = titleEdit.getText().toString().trim();
                final Intent intent;
                if (currentList.isMovieList()) {
                    intent = new Intent(activity, EditMovieDetailsActivity.class);
                    // The new movie gets id -1 and only the typed title plus the default media
                    // format from AppSettings before the edit screen fills in the rest.
                    final Movie emptyMovie = new Movie(-1);
                    emptyMovie.setTitle(title);
                    emptyMovie.setFormatId(AppSettings.defaultMediaFormat);
                    intent.putExtra("movie_details", emptyMovie);
                } else {
                    intent = new Intent(activity, EditSeriesDetailsActivity.class);
                    // Unlike movies, a new series gets no default format, only the title.
                    final Series emptySeries = new Series(-1);
                    emptySeries.setTitle(title);
                    intent.putExtra("series_details", emptySeries);
                }
                // The result comes back to the activity's onActivityResult under request code 1
                // for both movies and series, so the receiver cannot tell them apart by code.
                activity.startActivityForResult(intent, 1);
            }
        });

        builder.setNegativeButton(R.string.btn_scan, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                onScan();
            }
        });

        dialog = builder.create();
    }


    /**
     * Called from the search button with the trimmed title and year, either of which may be empty.
     */
    public abstract void onSearch(String title, String year);


    public abstract void onScan();


    public void show() {
        dialog.show();
    }


    @Override
    public void cancel() {
        dialog.cancel();
    }


    /**
     * An IllegalArgumentException from dismissing is logged as a warning instead of being thrown,
     * so callers need no guard of their own.
     */
    @Override
    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException iae) {
            Log.w("AddMediumDialog", "Dismiss dialog", iae);
        }
    }

}
