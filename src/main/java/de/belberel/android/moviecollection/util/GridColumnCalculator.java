/*
 * Computes how many columns of a given pixel width fit across the screen's shorter side, after 50
 * pixels of margin and 12 pixels of spacing per column. The three format helpers build an
 * unattached CheckBox labelled with a format name, measure it within the screen bounds, and pass
 * its measured width to that calculation. Because the shorter side is used, the result does not
 * change with orientation.
 */
package de.belberel.android.moviecollection.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;

import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.MediumFormat;

public class GridColumnCalculator {

    public static int calculateColumnCount(int columnWidthPixel, Activity activity) {
        int columnCount = 1;

        try {
            int columnMargin = 25 * 2;
            int space = 12;

            //noinspection deprecation
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int minScreenSize = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels);
            int screenWithoutMargin = minScreenSize - columnMargin;

            // The division is integer division, so the round has no effect. Example: short side
            // 1080, width 150 gives (1080 - 50) / (150 + 12) = 1030 / 162 = 6 columns; a result of
            // 0 becomes 1.
            columnCount = Math.max(1, Math.round(screenWithoutMargin / (columnWidthPixel + space)));
        } catch (Exception ignore) {
        }

        // Any exception, for example division by zero for a width of -12, leaves the count at 1.
        return columnCount;
    }

    public static int getGoogleFormatColumns(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // AT_MOST specs let the checkbox size itself to its label, capped at the screen size.
        int maxWidthSize = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST);
        int maxHeightSize = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(MediumFormat.GOOGLE.name);
        checkBox.measure(maxWidthSize, maxHeightSize);
        int measuredWidth = checkBox.getMeasuredWidth();
        // Without a parent layout, the measured width is that of the check box plus its label
        // text.
        return calculateColumnCount(measuredWidth, activity);
    }

    public static int getAudioDpl2Columns(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int maxWidthSize = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST);
        int maxHeightSize = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(ExtendedFormat.AUDIO_DPL2.name);
        checkBox.measure(maxWidthSize, maxHeightSize);
        int measuredWidth = checkBox.getMeasuredWidth();
        return calculateColumnCount(measuredWidth, activity);
    }

    public static int getUhdColumns(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int maxWidthSize = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST);
        int maxHeightSize = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(ExtendedFormat.RES_UHD.name);
        checkBox.measure(maxWidthSize, maxHeightSize);
        int measuredWidth = checkBox.getMeasuredWidth();
        return calculateColumnCount(measuredWidth, activity);
    }
}
