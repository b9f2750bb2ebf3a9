package de.belberel.android.ui.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The check boxes of a group with the value each one stands for. Without multi selection, checking
 * a box unchecks the others. Shared by {@link CheckBoxGroup} and {@link CheckBoxTableGroup}.
 */
class CheckBoxSelection<T> implements CompoundButton.OnCheckedChangeListener {

    private final List<CheckBox> boxes = new ArrayList<CheckBox>();
    private final List<T> values = new ArrayList<T>();
    private boolean multiSelection = true;
    /** Set while boxes are unchecked by the group itself, so that only one change is reported. */
    private boolean adjusting = false;

    CheckBox create(final Context context, final String label, final T value) {
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(label);
        checkBox.setOnCheckedChangeListener(this);
        boxes.add(checkBox);
        values.add(value);
        return checkBox;
    }

    /**
     * Switching to single selection keeps only the first checked box.
     */
    void setMultiSelection(final boolean multiSelection) {
        this.multiSelection = multiSelection;
        if (!multiSelection) {
            final int first = firstChecked();
            if (first >= 0) {
                uncheckAllBut(boxes.get(first));
            }
        }
    }

    List<T> getCheckedValues() {
        final List<T> result = new ArrayList<T>();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isChecked()) {
                result.add(values.get(i));
            }
        }
        return result;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (adjusting) {
            return;
        }
        if (isChecked && !multiSelection) {
            uncheckAllBut(buttonView);
        }
        onSelectionChanged(buttonView, isChecked);
    }

    /**
     * Called once for each change the user makes; does nothing here.
     */
    void onSelectionChanged(final CompoundButton buttonView, final boolean isChecked) {
    }

    private int firstChecked() {
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    private void uncheckAllBut(final CompoundButton keep) {
        adjusting = true;
        try {
            for (final CheckBox box : boxes) {
                if (box != keep) {
                    box.setChecked(false);
                }
            }
        } finally {
            adjusting = false;
        }
    }
}
