package de.belberel.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A vertical list of check boxes, each standing for a value. The group reports the checked values
 * and, without multi selection, lets only one box be checked.
 */
public class CheckBoxGroup<T> extends LinearLayout {

    public interface OnSelectionChangeListener<T> {
        /**
         * @param values the values checked after the change
         */
        void onSelectionChanged(CompoundButton buttonView, boolean isChecked, List<T> values);
    }

    private OnSelectionChangeListener<T> onSelectionChangeListener;

    private final CheckBoxSelection<T> selection = new CheckBoxSelection<T>() {
        @Override
        void onSelectionChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (onSelectionChangeListener != null) {
                onSelectionChangeListener.onSelectionChanged(buttonView, isChecked, getCheckedValues());
            }
        }
    };

    public CheckBoxGroup(final Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CheckBoxGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CheckBoxGroup(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * Adds an unchecked box with the given label at the end and returns it.
     */
    public CheckBox addCheckBox(final String label, final T value) {
        final CheckBox checkBox = selection.create(getContext(), label, value);
        addView(checkBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return checkBox;
    }

    public void setMultiSelection(final boolean multiSelection) {
        selection.setMultiSelection(multiSelection);
    }

    /**
     * @return a new list of the values of the checked boxes, in the order they were added
     */
    public List<T> getCheckedValues() {
        return selection.getCheckedValues();
    }

    public void setOnSelectionChangeListener(final OnSelectionChangeListener<T> listener) {
        this.onSelectionChangeListener = listener;
    }
}
