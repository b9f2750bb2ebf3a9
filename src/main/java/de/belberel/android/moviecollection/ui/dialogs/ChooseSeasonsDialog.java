/*
 * Offers the regular seasons of a series, those numbered 1 or higher, in a multiple-choice list.
 * The "add all" button passes every regular season to the subclass's onSeasonsChosen. The "add"
 * button passes only the checked ones, or shows an alert crouton when none is checked. The list
 * rows and an internal season list are filled together, so a row's position indexes its Season.
 */
package de.belberel.android.moviecollection.ui.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog shows a box with all seasons for a series of choice
 */
public abstract class ChooseSeasonsDialog implements DialogInterface {

    private final AlertDialog dialog;
    /**
     * Used for inflating, for the season label strings, and for showing the crouton when nothing
     * is checked.
     */
    private final BaseMovieActivity activity;


    /**
     * Called with the chosen seasons.
     *
     * @param selected List of chosen seasons.
     */
    public abstract void onSeasonsChosen(List<Season> selected);


    /**
     * Protected because subclasses must supply onSeasonsChosen; the dialog is built here but shown
     * only by show().
     */
    protected ChooseSeasonsDialog(final BaseMovieActivity context, Series series) {
        this.activity = context;

        final View layoutView = this.activity.getLayoutInflater().inflate(R.layout.dialog_choose_seasons, null);
        final ListView seasonsListview = (ListView) layoutView.findViewById(R.id.seasonsListView);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_list_item_multiple_choice);
        seasonsListview.setAdapter(adapter);
        Log.d("ChooseSeasonDetailsDial", "choose seasons:" + series);
        // Kept parallel to the adapter: both receive an entry in the same loop step, so row i
        // always matches seasons.get(i).
        final List<Season> seasons = new ArrayList<Season>();
        //Only add regular seasons
        for (Season season : series.getSeasons()) {
            // Seasons numbered 0 or below are skipped; with seasons 0, 1 and 2 the list shows two
            // rows, and row 0 is season 1.
            if (season.getSeasonNumber() >= 1) {
                Log.d("ChooseSeasonDetailsDial", "add season:" + season);
                seasons.add(season);
                adapter.add(this.activity.getString(R.string.seasonPostfix, season.getSeasonNumber()));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getString(R.string.dialog_title_add_seasons));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setNeutralButton(R.string.btn_add_all, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Passes the whole filtered list whatever is checked; if the series has no regular
                // season, the callback gets an empty list.
                onSeasonsChosen(seasons);
            }
        });
        builder.setPositiveButton(R.string.btn_add, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SparseBooleanArray checked = seasonsListview.getCheckedItemPositions();
                final List<Season> checkedSeasons = new ArrayList<Season>();
                // Positions that were never checked read as false from the SparseBooleanArray, so
                // every row can be probed.
                for (int i = 0; i < seasonsListview.getCount(); i++) {
                    if (checked.get(i)) {
                        Log.d("ChooseSeasonDetailsDial", "choose seasons, add " + seasons.get(i));
                        checkedSeasons.add(seasons.get(i));
                    }
                }
                //Check for seasons
                if (checkedSeasons.isEmpty()) {
                    ChooseSeasonsDialog.this.activity.showCrouton(R.string.toast_no_seasons_selected, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
                } else {
                    onSeasonsChosen(checkedSeasons);
                }
            }
        });
        builder.setView(layoutView);

        this.dialog = builder.create();
    }


    public void show() {
        dialog.show();
    }


    @Override
    public void cancel() {
        dialog.cancel();
    }


    @Override
    public void dismiss() {
        try {
            // Exceptions while dismissing are only logged at info level instead of being thrown.
            dialog.dismiss();
        } catch (Exception e) {
            Log.i("ChooseSeasonDetailsDial", "Dismiss dialog", e);
        }
    }
}
