package de.belberel.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * An EditText whose text size, as given by its layout or style, is scaled by the app's text-size
 * setting when the view is created.
 */
public class SizeableEditTextView extends EditText {

    /**
     * Set from the text-size setting; 1 leaves sizes as they are, 1.25 makes 16 px into 20 px.
     */
    public static float textSizeMultiplier = 1.0f;

    public SizeableEditTextView(final Context context) {
        super(context);
        applyMultiplier();
    }

    public SizeableEditTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyMultiplier();
    }

    public SizeableEditTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyMultiplier();
    }

    /**
     * Only the size from construction is scaled; later setTextSize calls are taken as they are.
     */
    private void applyMultiplier() {
        if (textSizeMultiplier != 1.0f) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * textSizeMultiplier);
        }
    }
}
