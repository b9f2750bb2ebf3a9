/*
 * Adds a horizontally scrolling row of buttons to the standard text dialog, one for each
 * MediumPlaceholder constant. Tapping a button writes that constant's placeholder text into the
 * edit field, replacing any selected text.
 */
package de.belberel.android.ui.dialog;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import de.belberel.android.moviecollection.db.entities.MediumPlaceholder;

/**
 * A text preference whose dialog offers a button for each medium placeholder ({YEAR},
 * {RUNTIME}, ...); a tap puts the placeholder into the text at the cursor.
 */
public class PlaceholderTextPreference extends EditTextPreference {

    public PlaceholderTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAddEditTextToDialogView(final View dialogView, final EditText editText) {
        super.onAddEditTextToDialogView(dialogView, editText);
        // The buttons go into the same parent that the framework put the EditText into. Without a
        // parent there is nowhere to add them.
        final ViewGroup container = (ViewGroup) editText.getParent();
        if (container == null) {
            return;
        }
        final LinearLayout buttons = new LinearLayout(getContext());
        for (final MediumPlaceholder placeholder : MediumPlaceholder.values()) {
            final Button button = new Button(getContext());
            button.setText(placeholder.placeholder);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int start = editText.getSelectionStart();
                    int end = editText.getSelectionEnd();
                    if (start < 0) {
                        // no cursor: append
                        start = editText.length();
                        end = start;
                    }
                    // The selection start can lie after its end when text is selected backwards,
                    // hence min and max. With no selection, replace simply inserts at the cursor.
                    editText.getText().replace(Math.min(start, end), Math.max(start, end), placeholder.placeholder);
                }
            });
            buttons.addView(button);
        }
        // The scroll view lets a row that is wider than the dialog still be reached.
        final HorizontalScrollView scroller = new HorizontalScrollView(getContext());
        scroller.addView(buttons);
        // Added last, so it comes after the EditText in the container.
        container.addView(scroller, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
