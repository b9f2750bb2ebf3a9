/*
 * Lists trailer names in a dialog and reports each trailer the user taps to the subclass through
 * onTrailerChosen; the constructor builds the dialog and show() displays it.
 */
package de.belberel.android.moviecollection.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.net.tmdb.model.TrailerData;

import java.util.List;

public abstract class ChooseTrailerDialog implements DialogInterface {

    private final Activity activity;

    private final AlertDialog dialog;

    @SuppressLint("InflateParams")
    protected ChooseTrailerDialog(final Activity activity, final List<TrailerData> trailers) {
        this.activity = activity;

        View vonView = this.activity.getLayoutInflater().inflate(R.layout.dialog_choose_trailer, null);

        ListView trailerListView = (ListView) vonView.findViewById(R.id.trailersListView);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_list_item_1);
        trailerListView.setAdapter(adapter);

        // Names are added in the list's order, so a row's position is also the index of its
        // trailer in trailers.
        for (TrailerData trailerData : trailers) {
            adapter.add(trailerData.getName());
        }

        trailerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This listener leaves the dialog open, so the user can tap further trailers.
                TrailerData trailerData = trailers.get(position);
                ChooseTrailerDialog.this.onTrailerChosen(trailerData);
            }
        });

        AlertDialog.Builder b = new AlertDialog.Builder(this.activity);
        b.setTitle(this.activity.getString(R.string.dialog_title_choose_trailer));
        b.setNegativeButton(R.string.cancel, null);
        b.setView(vonView);

        dialog = b.create();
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
            Log.i("ChooseTrailerDialog", "Dismiss dialog", e);
        }
    }

    /**
     * Receives the tapped trailer; it can be called several times while the dialog stays open.
     */
    public abstract void onTrailerChosen(TrailerData trailer);

    public void show() {
        dialog.show();
    }

}
