package de.belberel.android.moviecollection.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;

import java.util.ArrayList;
import java.util.List;

/**
 * Create a dialog which allows to choose a destination list of a given list type.
 */
public abstract class ChooseDestinationListDialog implements DialogInterface {

    private AlertDialog dialog;
    private ListType    listType;

    /**
     * This action is taken when the dialog is closed using the positive button, should be an confirmation button.
     *
     * @param listEntity ListEntity which is chosen for downstream action.
     */
    public abstract void onListChosen(ListEntity listEntity);

    /**
     * Builds up the dialog with an given list of ListType, of course only {@link ListEntity ListEntities} with if they
     * have the same list type will be added to the choice table.
     *
     * @param context
     * @param title    title of the dialog
     * @param listType ListType of the ListEntities that will be added to the destination list
     */
    @SuppressLint("InflateParams")
    public ChooseDestinationListDialog(Activity context, int title, ListType listType) {
        // If no list of the given type exists, only a notice is shown and no dialog is created.
        // show(), cancel() and dismiss() then do nothing.
        this.listType = listType;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View layout = context.getLayoutInflater().inflate(R.layout.dialog_choose_list, null);
        final ListView listView = (ListView) layout.findViewById(R.id.movieListListView);

        List<ListEntity> listEntities = MCContext.getListEntities();
        final List<ListEntity> compatibleEntities = new ArrayList<ListEntity>();
        final List<String> compatibleListNames = new ArrayList<String>();
        for (ListEntity listEntity : listEntities) {
            // Entities and names are added in the same order, so a list position indexes both
            // lists.
            if (listEntity.getListType() == this.listType.getId()) {
                compatibleEntities.add(listEntity);
                compatibleListNames.add(listEntity.getListName());
            }
        }
        if (compatibleEntities.isEmpty()) {
            // The dialog field stays null on this path.
            de.keyboardsurfer.android.widget.crouton.Crouton.showText(context, R.string.toast_no_another_compatible_list_exists, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
        } else {
            listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, compatibleListNames));

            builder.setView(layout);
            builder.setTitle(title);
            builder.setPositiveButton(R.string.action_add, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int whichButton) {
                    int index = listView.getCheckedItemPosition();
                    // The dialog closes before the callback runs.
                    dialog.dismiss();
                    // With nothing checked, the position is -1, and the dialog closes without
                    // calling onListChosen.
                    if (index >= 0 && index < compatibleEntities.size()) {
                        onListChosen(compatibleEntities.get(index));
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
                Log.i("ChooseDestinationListDi", "Dismiss dialog", e);
            }
        }
    }
}
