/*
 * Lets the user create, rename, delete and reorder the lists kept by the list DAO. refreshLists
 * reloads every list into the adapter and updates the count subtitle; it runs on resume and after
 * each create, rename or delete. Each menu action and onPause first call adapter.saveChanges(), so
 * anything the adapter holds unsaved is written before a later refresh clears the adapter and
 * fills it again from the DAO. Rename and delete act on the checked row, which getCheckedEntity
 * finds by converting list positions to adapter positions. Rows can be dragged by their touch
 * handle or after a long press.
 */
package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.ui.adapter.ListEntityAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class ListManagementActivity extends BaseMovieActivity {

    /**
     * Starts a drag on long press and returns true, so the long click counts as handled.
     */
    private static class DragStartListener implements AdapterView.OnItemLongClickListener {

        private final DynamicListView listView;

        DragStartListener(final DynamicListView listView) {
            this.listView = listView;
        }

        @Override
        public boolean onItemLongClick (final AdapterView<?> parent, final View view, final int position, final long id) {

            if (this.listView != null) {
                // List positions count header views and drag positions do not; with one header, a
                // long press at position 3 drags item 2.
                this.listView.startDragging(position - this.listView.getHeaderViewsCount());
            }
            return true;
        }
    }

    /**
     * Receives the trimmed text when the user confirms showEditTextDialog.
     */
    abstract class NameCallback {

        abstract void apply(String name);
    }

    private DynamicListView listView;
    private ListEntityAdapter adapter;

    /**
     * Shows a text dialog prefilled with hint as real text; OK dismisses it and passes the trimmed
     * text to listener, Cancel does nothing. Returns the EditText so a caller can reach the field.
     */
    private EditText showEditTextDialog(final String title, final String hint, final NameCallback listener) {

        final View textEntryView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText input = (EditText) textEntryView.findViewById(R.id.dialogEditText);
        // A null hint leaves the field empty.
        if (hint != null) {
            input.setText(hint);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick (final DialogInterface dialog, final int which) {

                // Trimming turns a whitespace-only entry into "", which the rename callback
                // rejects.
                final String value = input.getText().toString().trim();
                dialog.dismiss();
                listener.apply(value);
            }
        });
        builder.setView(textEntryView);
        builder.show();
        return input;
    }


    /**
     * Clears the adapter before adding, so its rows always match what getAll returned, in that
     * order; the adapter must already exist, so this cannot run before onCreate.
     */
    final void refreshLists () {
        final List<ListEntity> lists = getMovieStore().getListDao().getAll();
        this.adapter.clear();
        this.adapter.addAll(lists);
        this.adapter.notifyDataSetChanged();
        getSupportActionBar().setSubtitle(getString(R.string.actionbar_subtitle_list_count, Integer.valueOf(lists.size())));
    }

    private void confirmDeleteList () {

        final ListEntity entity = getCheckedEntity();
        // Nothing checked: warn instead of opening the dialog.
        if (entity == null) {
            showCrouton(R.string.toast_nothing_selected, Style.ALERT);

        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ListManagementActivity.this);
            builder.setTitle(R.string.dialog_title_caution);
            builder.setMessage(getString(R.string.dialog_delete_list_are_you_sure, entity.getListName()));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick (final DialogInterface dialog, final int which) {

                    // The entity captured before the dialog opened is deleted, then the list is
                    // reloaded so the row and the count disappear.
                    getMovieStore().getListDao().delete(entity);
                    refreshLists();

                }

            });
            builder.show();
        }
    }

    /**
     * Asks for a name and a type; the movie radio button gives the MOVIES type, anything else
     * SERIES.
     */
    private void showCreateListDialog () {

        final View entryView = getLayoutInflater().inflate(R.layout.dialog_create_list, null);
        final EditText input = (EditText) entryView.findViewById(R.id.dialogEditText);
        final RadioButton radioBtnMovies = (RadioButton) entryView.findViewById(R.id.radioBtnMovieList);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_title_add_new_list));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick (final DialogInterface dialog, final int which) {

                final String value = input.getText().toString().trim();
                // An empty or whitespace-only name is silently ignored; the dialog still closes.
                if (!TextUtils.isEmpty(value)) {
                    // The first list gets order 0.
                    if (adapter.isEmpty()) {
                        getMovieStore().getListDao().save(
                                new ListEntity(-1, null, value, 0, 0, radioBtnMovies
                                        .isChecked() ? ListType.MOVIES.getId() : ListType.SERIES.getId()), true);
                    } else {
                        // the new list is placed after the last existing one
                        final ListEntity listEntity = adapter.getItem(adapter.getCount() - 1);
                        getMovieStore().getListDao().save(
                                new ListEntity(-1, null, value, listEntity.getOrder() + 1, 0, radioBtnMovies
                                        .isChecked() ? ListType.MOVIES.getId() : ListType.SERIES.getId()), true);
                    }
                    refreshLists();
                }
                // A failing dismiss is only logged at info level, so the confirm handler never
                // throws.
                try {
                    dialog.dismiss();
                } catch (final Exception e) {
                    Log.i("ListManagementActivity", "Dismiss dialog", e);
                }
            }
        });
        builder.setView(entryView);
        builder.show();
    }

    private void showRenameListDialog () {

        final ListEntity entity = getCheckedEntity();
        if (entity == null) {
            showCrouton(R.string.toast_nothing_selected, Style.ALERT);

        } else {
            // The field starts with the current name.
            showEditTextDialog(getString(R.string.dialog_title_rename_list), entity.getListName(), new NameCallback() {

                @Override
                void apply (final String name) {
                    // Unlike creation, an empty name here is reported with an alert.
                    if (!TextUtils.isEmpty(name)) {
                        entity.setListName(name);
                        getMovieStore().getListDao().save(entity, false);
                        refreshLists();
                    } else {
                        showCrouton(R.string.toast_invalid_list_name, Style.ALERT);
                    }
                }
            });
        }

    }

    /**
     * Returns the first adapter item whose row is checked, or null when none is; with one header
     * view, item 0 is read from checked position 1.
     */
    private ListEntity getCheckedEntity () {

        final SparseBooleanArray positions = this.listView.getCheckedItemPositions();
        for (int i = 0; i < this.adapter.getCount(); i++) {
            if (positions.get(this.listView.getHeaderViewsCount() + i)) {
                return this.adapter.getItem(i);
            }
        }
        return null;
    }

    @Override
    protected void onCreate (final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_management);
        initToolbar();


        this.listView = (DynamicListView) findViewById(R.id.list_management_listview);
        // The adapter starts empty; onResume fills it through refreshLists.
        this.adapter = new ListEntityAdapter(this, R.layout.item_icon_text, new ArrayList<ListEntity>());

        // The animation adapter wraps the real one and is given the list view it animates.
        final AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(this.adapter);
        animationAdapter.setAbsListView(this.listView);
        this.listView.setAdapter(animationAdapter);

        // Drags start either from the row's touch handle view or from a long press via
        // DragStartListener.
        this.listView.enableDragAndDrop();
        this.listView.setDraggableManager(new TouchViewDraggableManager(R.id.list_row_draganddrop_touchview));
        this.listView.setOnItemLongClickListener(new DragStartListener(this.listView));

        getSupportActionBar().setTitle(R.string.list_settings);
    }

    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {

        getMenuInflater().inflate(R.menu.list_management, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_new_list: {
                // Pending adapter changes are written before the dialog's refresh can replace the
                // rows.
                this.adapter.saveChanges();
                showCreateListDialog();
                break;
            }
            case R.id.action_rename_list: {
                this.adapter.saveChanges();
                showRenameListDialog();
                break;
            }
            case R.id.action_delete_list: {
                this.adapter.saveChanges();
                confirmDeleteList();
                break;
            }
            // Items not handled here, such as the home button, go to the superclass.
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    protected void onPause () {

        super.onPause();
        // Stores pending changes, such as a new order, whenever the screen leaves the foreground.
        this.adapter.saveChanges();
    }

    @Override
    protected void onResume () {

        // Reloads before the superclass resume, so the rows are current whenever the screen
        // returns.
        refreshLists();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop () {

        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
