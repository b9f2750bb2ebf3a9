/*
 * Shows a dialog of all known tags as check boxes with delete icons, pre-checks the tags passed
 * in, and lets the user add tag names or delete tags from the database. Checked state lives on
 * ListView positions, so getCheckedTags and the delete confirmation convert between adapter
 * indexes and positions. OK passes the checked tags to onTagsChosen, and show() displays the
 * dialog the constructor built.
 */
package de.belberel.android.moviecollection.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.dao.TagDao;
import de.belberel.android.moviecollection.db.entities.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ChooseTagDialog implements DialogInterface {

    private final Activity activity;

    private ArrayAdapter<Tag> adapter;

    private final AlertDialog dialog;

    private ListView tagsList;

    /**
     * Names of the listed tags, kept next to the adapter so that a name already listed cannot be
     * added twice.
     */
    private List<String> tagNames;

    @SuppressLint("InflateParams")
    public ChooseTagDialog(final Activity activity, final Set<Tag> vonTags) {
        this.activity = activity;
        tagNames = new ArrayList<String>();

        View vonView = this.activity.getLayoutInflater().inflate(R.layout.dialog_choose_tags, null);

        tagsList = (ListView) vonView.findViewById(R.id.tagsListView);

        final EditText addTagEditText = (EditText) vonView.findViewById(R.id.editTextTag);
        final Button addBtn = (Button) vonView.findViewById(R.id.txtAddTag);

        TagDao tagDao = MCContext.getDatabase().getTagDao();
        adapter = new ArrayAdapter<Tag>(this.activity, R.layout.item_multiple_choice_delete, android.R.id.text1) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final int currentPos = position;
                View view = super.getView(position, convertView, parent);
                ImageView deleteIcon = (ImageView) view.findViewById(R.id.deleteButton);
                deleteIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // currentPos is captured when the row is bound, so the icon deletes
                        // whichever tag that row showed at that time.
                        confirmDeleteTag(currentPos, getItem(currentPos));
                    }
                });
                return view;
            }

        };
        tagsList.setAdapter(adapter);

        // The database is read only when the cached set is empty; the passed tags are then merged
        // in so that each of them gets a row.
        Set<Tag> tags = CacheManager.getTags();
        if (tags.isEmpty()) {
            tags.addAll(tagDao.getAll());
        }
        tags.addAll(vonTags);

        List<Tag> gesamtTags = new ArrayList<Tag>(tags);
        Collections.sort(gesamtTags);
        for (Tag tag : gesamtTags) {
            adapter.add(tag);
            tagNames.add(tag.getName());
            if (vonTags.contains(tag)) {
                // The tag was just appended, so its row is the last ListView position.
                tagsList.setItemChecked(tagsList.getCount() - 1, true);
            }
        }

        addBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String name = addTagEditText.getText().toString();
                // A repeated name is ignored. A new tag gets id -1, is appended unsorted and
                // unchecked, and is not stored here; it reaches onTagsChosen only if it is
                // checked.
                if (!tagNames.contains(name)) {
                    tagNames.add(name);
                    Tag neuesTag = new Tag(-1, name);
                    adapter.add(neuesTag);
                }
            }
        });

        AlertDialog.Builder b = new AlertDialog.Builder(this.activity);
        b.setTitle(this.activity.getString(R.string.dialog_title_choose_tags));

        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChooseTagDialog.this.onTagsChosen(getCheckedTags());
            }
        });

        b.setView(vonView);

        dialog = b.create();
    }

    /**
     * Checked state is keyed by ListView position, so each adapter index is shifted by the header
     * count; with one header, index 2 is read at position 3.
     */
    private Set<Tag> getCheckedTags() {
        SparseBooleanArray itemsSelected = tagsList.getCheckedItemPositions();
        Set<Tag> tagsSelected = new HashSet<Tag>();
        for (int i = 0; i < adapter.getCount(); i++) {
            int pos = tagsList.getHeaderViewsCount() + i;
            if (itemsSelected.get(pos)) {
                tagsSelected.add(adapter.getItem(i));
            }
        }
        return tagsSelected;
    }

    private void confirmDeleteTag(int currentPos, final Tag tag) {
        AlertDialog.Builder b = new AlertDialog.Builder(this.activity);
        b.setTitle(R.string.dialog_title_delete_tag);
        b.setMessage(R.string.dialog_delete_tag_are_you_sure);
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                TagDao tagDao = MCContext.getDatabase().getTagDao();
                // The tag leaves the database, the name list and the adapter, so its name can be
                // added again later.
                tagDao.delete(tag);
                tagNames.remove(tag.getName());
                // Checks belong to positions, so they are set again on the tags' new positions.
                final Set<Tag> checkedTags = getCheckedTags();
                checkedTags.remove(tag);
                // After this removal every row below moves up one, which is why the checks were
                // read first. With A, B and C, where B and C are checked, deleting A puts B and C
                // at indexes 0 and 1, and they are checked there.
                adapter.remove(tag);
                tagsList.clearChoices();
                for (Tag checkedTag : checkedTags) {
                    tagsList.setItemChecked(tagsList.getHeaderViewsCount() + adapter.getPosition(checkedTag), true);
                }
            }
        });

        b.create().show();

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
            Log.i("ChooseTagDialog", "Dismiss dialog", e);
        }
    }

    /**
     * Receives the checked tags when OK is pressed; the set may be empty.
     */
    public abstract void onTagsChosen(Set<Tag> tags);

    public void show() {
        dialog.show();
    }

}
