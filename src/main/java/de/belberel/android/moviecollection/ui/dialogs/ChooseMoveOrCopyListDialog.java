package de.belberel.android.moviecollection.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.db.entities.ListEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates a dialog which lists all lists of the current list type, to move or copy a selection into one of them.
 */
public abstract class ChooseMoveOrCopyListDialog implements DialogInterface {

    private AlertDialog dialog;
    /**
     * Holds the neutral move button, which exists only after show(). Item clicks before that only
     * log. The final reference lets the listener see the button set later.
     */
    private final AtomicReference<Button> moveButton = new AtomicReference<Button>();;

    /**
     * This action is taken when a list was chosen using the move or the copy button.
     *
     * @param item     List that is used to perform further action. Never null.
     * @param copyItem Flag, indicating the items from the current list <b>shall not be deleted</b> when writing to the chosen {@code listEntity}.
     */
    public abstract void onListSelected(ListEntity item, boolean copyItem);


    /**
     * Builds up the dialog, only {@link ListEntity ListEntities} having the list type of the current list will be
     * added to the choice table.
     *  @param context
     *
     */
    @SuppressLint("InflateParams")
    public ChooseMoveOrCopyListDialog(final Activity context) {

        final View layout = context.getLayoutInflater().inflate(R.layout.dialog_choose_list, null);

        final ListView listView = (ListView) layout.findViewById(R.id.movieListListView);
        List<ListEntity> listEntities = MCContext.getListEntities();
        final List<ListEntity> compatibleEntities = new ArrayList<ListEntity>();
        final List<String> compatibleListNames = new ArrayList<String>();
        for (ListEntity listEntity : listEntities) {
            // Every list of the current list's type is offered, including the current list itself,
            // so copying into it stays possible.
            if (listEntity.getListType() == CurrentMediumList.getInstance().getListType()) {
                compatibleEntities.add(listEntity);
                compatibleListNames.add(listEntity.getListName());
            }
        }
        if (compatibleEntities.isEmpty()) {
            de.keyboardsurfer.android.widget.crouton.Crouton.showText(context, R.string.toast_no_another_compatible_list_exists, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
        } else {
            listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, compatibleListNames));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View selectedView, int pos, long id) {
                    //You're only able to move to another list that not the current. Of course copy is still possible.
                    if (moveButton.get() != null) {
                        // The move button starts enabled and is only disabled once the current
                        // list is clicked. Clicking another list enables it again.
                        moveButton.get().setEnabled(compatibleEntities.get(pos).getId() != CurrentMediumList.getInstance().getListId());
                    } else {
                        Log.d("ChooseDestinationListM", "button reference is null");
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);
            builder.setTitle(R.string.move_selection_to_list);
            builder.setNeutralButton(R.string.action_move_to_list, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int whichButton) {
                    int listViewPosition = listView.getCheckedItemPosition();
                    // compatibleListNames and compatibleEntities have the same size and order, so
                    // this bound also holds for the entity lookup. With nothing checked, no
                    // callback runs.
                    if (listViewPosition >= 0 && listViewPosition < compatibleListNames.size()) {
                        // False means move, so the items are removed from the current list.
                        onListSelected(compatibleEntities.get(listViewPosition), false);
                    }
                    try {
                        dialog.dismiss();
                    } catch (Exception iae) {
                        Log.i("ChooseDestinationListM", "Dismiss dialog", iae);
                    }
                }
            });
            builder.setPositiveButton(R.string.action_copy_to_list, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int whichButton) {
                    int listViewPosition = listView.getCheckedItemPosition();
                    if (listViewPosition >= 0 && listViewPosition < compatibleListNames.size()) {
                        // True means copy, so the items stay in the current list.
                        onListSelected(compatibleEntities.get(listViewPosition), true);
                    }
                    try {
                        dialog.dismiss();
                    } catch (Exception iae) {
                        Log.i("ChooseDestinationListM", "Dismiss dialog", iae);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            dialog = builder.create();
        }
    }


    public void show() {
        if (dialog != null) {
            dialog.show();
            // The button is only available once the dialog is shown, so the reference is taken
            // right after show().
            moveButton.set(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        }
    }


    @Override
    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
    }


    @Override
    public void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.i("ChooseDestinationListM", "Dismiss dialog", e);
            }
        }
    }
}
