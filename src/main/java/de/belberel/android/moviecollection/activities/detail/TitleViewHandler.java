/*
 * Renders a medium's title as HTML into one text view. When a custom title is set and the default
 * flag is on, the original title follows on a new line in smaller colored text, and a custom id,
 * when present, is added the same way. A null view makes bind do nothing.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.util.AppSettings;

public class TitleViewHandler {

    private final TextView titleView;
    /**
     * Concatenated directly into the font tag's color attribute as a decimal integer.
     */
    private final int color;

    public TitleViewHandler(TextView titleView, int color) {
        this.titleView = titleView;
        this.color = color;
    }

    public void bind(Medium medium) {
        // For example, a custom title "Alien" with the flag on, an original title "Alien 2" and id
        // 12 shows "Alien", then "(Alien 2)" small on a new line, then "#12". With an empty custom
        // title only the title and id appear, and a null or negative id adds nothing.
        if (titleView != null) {
            // a custom title may be followed by the original title; the custom id is appended if set
            titleView.setText(Html.fromHtml((TextUtils.isEmpty(medium.getCustomTitle()) ? medium.getTitle() : medium.getCustomTitle()
                    + (!AppSettings.defaultEnabled ? ""
                    : "<br><font color=\"" + color + "\"><small>(" + medium.getTitle() + ")</small></font>"))
                    + (medium.getCustomId() == null || medium.getCustomId() < 0 ? "" :
                    "&nbsp;&nbsp;&nbsp;<font color=\"" + color + "\"><small>#" + medium.getCustomId() + "</small></font>")));
        }
    }
}
