/*
 * Text formatting helpers: file sizes in b, KB or MB, dates in long, short and ISO forms, joined
 * lists with an optional item limit, newline flattening, and enum constant names. The date
 * formatters are shared static instances created when the class loads, so they keep the default
 * locale that was current at that moment. One helper shows or hides a text view and an optional
 * divider depending on whether a value is present.
 */
package de.belberel.android.moviecollection.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormatUtil {
    private static final SimpleDateFormat dateFormatLong = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    private static final SimpleDateFormat dateFormatShort = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static String formatSize(long fileLenght) {
        final long mb = 1024l * 1024;
        final long kb = 1024l;

        // Thresholds are strict: 1536 gives "1.50 KB", exactly 1024 gives "1024 b", and exactly
        // 1048576 gives "1024.00 KB". Decimals use the default locale's separator.
        if (fileLenght > mb) {
            final double fileSizeMb = fileLenght / (mb * 1d);
            return String.format(Locale.getDefault(), "%.2f MB", fileSizeMb);
        } else if (fileLenght > kb) {
            final double fileSizeMb = fileLenght / (kb * 1d);
            return String.format(Locale.getDefault(), "%.2f KB", fileSizeMb);
        }

        return String.format(Locale.getDefault(), "%d b", fileLenght);
    }

    public static String flattenNewlines(final String oldString) {

        // Example: "a\nb" becomes "a, b"; null stays null.
        return oldString != null ? oldString.replaceAll("\n", ", ") : null;
    }

    public static String joinList(String stringWithStart, List<?> list) {
        return joinListWithSeparator(stringWithStart, ", ", list, -1);
    }

    public static String joinListLimit(String stringWithStart, List<?> list, int limit) {
        return joinListWithSeparator(stringWithStart, ", ", list, limit);
    }

    public static String joinListWithSeparator(String stringWithStart, String separator, List<?> companyList, int maxItems) {
        StringBuilder builder = new StringBuilder(stringWithStart);

        // A maxItems of 0 or less means no limit. Example: prefix "By: ", list [a, b, c] and limit
        // 2 give "By: a, b".
        for (int i = 0; i < companyList.size(); i++) {
            builder.append(i > 0 ? separator : "");
            builder.append(companyList.get(i));
            if (maxItems > 0  && maxItems == i + 1) {
                break;
            }
        }

        return builder.toString();
    }

    public static String formatDateLong(Date date) {
        return date != null ? dateFormatLong.format(date) : null;
    }

    public static Date parseIsoDate(String dateText) {
        Date date;
        try {
            // Any exception, including one from a malformed string, gives null instead of
            // propagating.
            date = isoDateFormat.parse(dateText);
        } catch (Exception e) {
            date = null;
        }
        return date;
    }

    public static String formatIsoDate(Date date) {
        return date != null ? isoDateFormat.format(date) : null;
    }

    public static void setTextOrHide(final TextView textView, final TextView divider, final String label, final String value) {
        // The value only decides visibility; the text shown is the label, and the divider, if
        // given, follows the same visibility.
        if (!TextUtils.isEmpty(value)) {
            textView.setText(label);
            textView.setVisibility(View.VISIBLE);

            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
        } else {
            textView.setVisibility(View.GONE);

            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        }
    }

    public static String[] enumNames(Class<? extends Enum<?>> e) {
        // Arrays.toString gives "[A, B]"; the regex removes the first and last characters and the
        // split on ", " yields {"A", "B"}, using each constant's toString.
        return Arrays.toString(e.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
    }

    public static String formatDateShort(Date releaseDate) {
        return releaseDate != null ? dateFormatShort.format(releaseDate) : null;
    }
}
