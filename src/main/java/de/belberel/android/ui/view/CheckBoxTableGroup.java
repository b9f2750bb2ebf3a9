package de.belberel.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.List;

/**
 * A table of check boxes, filled row by row with the set number of columns, each box standing for
 * a value. Without multi selection only one box can be checked.
 */
public class CheckBoxTableGroup<T> extends TableLayout {

    private final CheckBoxSelection<T> selection = new CheckBoxSelection<T>();
    private int columnCount = 1;

    public CheckBoxTableGroup(final Context context) {
        super(context);
        setStretchAllColumns(true);
    }

    public CheckBoxTableGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setStretchAllColumns(true);
    }

    /**
     * Applies to the boxes added afterwards; values below 1 count as 1.
     */
    public void setColumnCount(final int columnCount) {
        this.columnCount = Math.max(1, columnCount);
    }

    public void setMultiSelection(final boolean multiSelection) {
        selection.setMultiSelection(multiSelection);
    }

    /**
     * Adds an unchecked box with the given label in the next free cell and returns it.
     */
    public CheckBox addCheckBox(final String label, final T value) {
        final View last = getChildAt(getChildCount() - 1);
        TableRow row = last instanceof TableRow ? (TableRow) last : null;
        if (row == null || row.getChildCount() >= columnCount) {
            row = new TableRow(getContext());
            addView(row);
        }
        final CheckBox checkBox = selection.create(getContext(), label, value);
        row.addView(checkBox);
        return checkBox;
    }

    /**
     * @return a new list of the values of the checked boxes, in the order they were added
     */
    public List<T> getCheckedValues() {
        return selection.getCheckedValues();
    }
}
