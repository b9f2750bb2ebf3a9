/*
 * Holds an int chosen in a dialog that is built in code, with a centred label above a seek bar.
 * The bar's progress is offset by minValue, so progress 0 means minValue. onProgressChanged keeps
 * the label in step while dragging. onDialogClosed turns the progress back into a value and stores
 * it only if the change listener agrees. setMinValue has to be called before the dialog is built,
 * because the bar's range and position are worked out from it.
 */
package de.belberel.android.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.belberel.android.ui.DisplayUtils;

/**
 * A preference holding an int that is picked with a seek bar in a dialog. The range runs from the
 * minimum value (0 unless set) to android:max (20 if not given); the value is stored on OK.
 */
public class SeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int maxValue;
    private int minValue = 0;
    private int value = 0;
    private SeekBar seekBar;
    private TextView valueView;

    public SeekBarDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // With no attribute set, or no max in it, the upper bound is 20.
        maxValue = attrs == null ? 20 : attrs.getAttributeIntValue(ANDROID_NS, "max", 20);
    }

    public void setMinValue(final int minValue) {
        this.minValue = minValue;
    }

    @Override
    protected View onCreateDialogView() {
        final Context context = getContext();
        final int padding = DisplayUtils.dpToPx(16, context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(valueView);

        seekBar = new SeekBar(context);
        // The bar counts from 0, so the range is shifted. For example, min 5 and max 20 give
        // progress 0 to 15.
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar);

        // A stored value outside the range is clamped. For example, a stored 25 with min 5 and max
        // 20 shows 20 at progress 15.
        final int current = Math.max(minValue, Math.min(maxValue, getPersistedInt(value)));
        seekBar.setProgress(current - minValue);
        // Set here as well, because setProgress reports nothing when the progress stays at 0.
        valueView.setText(String.valueOf(current));
        return layout;
    }

    @Override
    public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
        valueView.setText(String.valueOf(progress + minValue));
    }

    @Override
    public void onStartTrackingTouch(final SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar bar) {
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // seekBar is null if the dialog view was never built.
        if (positiveResult && seekBar != null) {
            final int newValue = seekBar.getProgress() + minValue;
            // When the listener refuses, the old value stays and nothing is stored.
            if (callChangeListener(newValue)) {
                value = newValue;
                persistInt(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // Without a default in the XML, the current minimum is used.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue) {
        if (restorePersistedValue) {
            // Keeps the current value when nothing has been stored yet.
            value = getPersistedInt(value);
        } else {
            // Relies on onGetDefaultValue having supplied an Integer.
            value = (Integer) defaultValue;
            persistInt(value);
        }
    }
}
