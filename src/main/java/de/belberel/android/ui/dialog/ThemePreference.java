package de.belberel.android.ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.util.ThemeStyles;
import de.belberel.android.ui.DisplayUtils;

import java.util.Map;

/**
 * Picks the app theme in a dialog: light or dark, with or without cards, and an accent colour
 * (or none). On OK the matching style resource id from {@link ThemeStyles} is stored as an int
 * and then handed to the change listener.
 */
public class ThemePreference extends DialogPreference {

    /**
     * The accent colours in the order of the theme indices of ThemeStyles; index 0 is none.
     */
    private static final int[] ACCENTS = {0, R.color.red_500, R.color.pink_500, R.color.purple_500,
            R.color.deep_purple_500, R.color.indigo_500, R.color.blue_500, R.color.light_blue_500,
            R.color.cyan_500, R.color.teal_500, R.color.green_600, R.color.light_green_500, R.color.lime_500,
            R.color.yellow_500, R.color.Amber_500, R.color.orange_500, R.color.deep_orange_500,
            R.color.brown_500, R.color.grey_500, R.color.blue_grey_500};
    private static final int SWATCHES_PER_ROW = 5;

    private int styleId = R.style.AppThemeDarkCards;
    private CheckBox lightBox;
    private CheckBox cardsBox;
    private final View[] swatches = new View[ACCENTS.length];
    private int accentIndex;

    public ThemePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For example "Dark, cards, accent colour" or "Light".
     *
     * @param accent true for a theme with an accent colour
     */
    public static String buildSummary(final boolean dark, final boolean cards, final boolean accent) {
        return (dark ? "Dark" : "Light") + (cards ? ", cards" : "") + (accent ? ", accent colour" : "");
    }

    @Override
    protected View onCreateDialogView() {
        final Context context = getContext();
        final int current = getPersistedInt(styleId);
        final int padding = DisplayUtils.dpToPx(16, context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        lightBox = new CheckBox(context);
        lightBox.setText("Light");
        lightBox.setChecked(ThemeStyles.isLightStyle(current));
        layout.addView(lightBox);
        cardsBox = new CheckBox(context);
        cardsBox.setText("Cards");
        cardsBox.setChecked(ThemeStyles.isCardStyle(current));
        layout.addView(cardsBox);

        accentIndex = accentIndexOf(current);
        final int size = DisplayUtils.dpToPx(40, context);
        final int margin = DisplayUtils.dpToPx(4, context);
        LinearLayout row = null;
        for (int i = 0; i < ACCENTS.length; i++) {
            if (i % SWATCHES_PER_ROW == 0) {
                row = new LinearLayout(context);
                layout.addView(row);
            }
            final int index = i;
            final View swatch = new View(context);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    accentIndex = index;
                    markSwatches();
                }
            });
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
            swatches[i] = swatch;
        }
        markSwatches();
        return layout;
    }

    @SuppressWarnings("deprecation")
    private void markSwatches() {
        final int stroke = DisplayUtils.dpToPx(3, getContext());
        for (int i = 0; i < swatches.length; i++) {
            final GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == 0 ? Color.TRANSPARENT : getContext().getResources().getColor(ACCENTS[i]));
            // the chosen one gets a thick ring, "none" always a thin one to be seen at all
            if (i == accentIndex) {
                circle.setStroke(stroke, Color.GRAY);
            } else if (i == 0) {
                circle.setStroke(stroke / 3, Color.GRAY);
            }
            swatches[i].setBackgroundDrawable(circle);
        }
    }

    /**
     * The accent index is the styleByIndex key without the light (1000) and cards (100) parts.
     */
    private static int accentIndexOf(final int style) {
        for (final Map.Entry<Integer, Integer> entry : ThemeStyles.styleByIndex.entrySet()) {
            if (entry.getValue() == style) {
                return entry.getKey() % 100;
            }
        }
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && lightBox != null) {
            final int accentColor = accentIndex == 0 ? 0 : getContext().getResources().getColor(ACCENTS[accentIndex]);
            final int newStyle = ThemeStyles.getThemeStyle(getContext(), lightBox.isChecked(), cardsBox.isChecked(),
                    accentColor);
            // Stored before the listener is asked: the look-and-feel screen's listener answers false
            // and restarts the screen, which then reads the stored theme.
            styleId = newStyle;
            persistInt(newStyle);
            callChangeListener(newStyle);
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // a style reference (@style/...) or a plain number
        final int resId = a.getResourceId(index, 0);
        return resId != 0 ? resId : a.getInt(index, styleId);
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValue) {
        styleId = restorePersistedValue ? getPersistedInt(styleId) : (Integer) defaultValue;
    }
}
