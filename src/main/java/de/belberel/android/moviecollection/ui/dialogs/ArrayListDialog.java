/*
 * Shows a single-choice list of actions added through addItem. Clicking a row runs that row's
 * action and then dismisses the dialog. The ArrayAdapter renders each action with its toString(),
 * so implementations should return their label from it. A title is set only for a positive
 * resource id.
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

import java.util.ArrayList;

public class ArrayListDialog implements DialogInterface {
    private final AlertDialog        dialog;
    private final ArrayAdapter<ListItemAction> adapter;
    private final ListView      listView;

    /**
     * Action executed when its list item is clicked.
     */
    public interface ListItemAction {
        public void execute();
    }


    public ArrayListDialog(Activity activity) {
        // Passing -1 means the dialog is shown without a title.
        this(activity, -1);
    }


    /**
     * Creates a dialog showing a single choice list of actions. Clicking an item executes its action and dismisses
     * the dialog.
     *
     * @param activity activity used as context of the dialog.
     * @param titleId  title of the dialog, if not positive, no title is shown.
     */
    @SuppressLint("InflateParams")
    public ArrayListDialog(final Activity activity, int titleId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View layout = activity.getLayoutInflater().inflate(R.layout.dialog_choose_list, null);

        listView = (ListView) layout.findViewById(R.id.movieListListView);
        // The adapter starts empty; addItem appends to it, and items added after show() appear
        // because ArrayAdapter.add notifies the list.
        adapter = new ArrayAdapter<ListItemAction>(activity, android.R.layout.simple_list_item_single_choice, new ArrayList<ListItemAction>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int selection, long id) {
                if (adapter.getCount() >= selection) {
                    // The clicked position indexes the adapter directly, so row order equals the
                    // order of addItem calls.
                    adapter.getItem(selection).execute();
                }
                // Dismissal follows the action on every click, so an action that opens another
                // dialog runs while this one is still visible.
                dismiss();
            }
        });
        builder.setView(layout);
        // Zero and negative ids, including the -1 from the one-argument constructor, leave the
        // title unset.
        if (titleId > 0) {
            builder.setTitle(titleId);
        }
        dialog = builder.create();
    }


    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }


    public void addItem(ListItemAction action) {
        adapter.add(action);
    }


    @Override
    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
    }


    /**
     * Exceptions while dismissing are only logged at info level, so dismissing twice or after the
     * window is gone does not fail.
     */
    @Override
    public void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.i(ArrayListDialog.class.getSimpleName(), "Dismiss dialog", e);
            }
        }
    }
}
