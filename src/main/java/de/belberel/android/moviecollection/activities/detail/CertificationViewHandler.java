/*
 * Shows a medium's first certification in a text view, either as an icon when its country and
 * rating key is in the static table, or as the rating text inside a frame. bind splits the
 * comma-separated certification string, takes the first entry, and does no view work when that
 * entry equals the one already shown. A null movie, an empty string or "X" in any case hides the
 * view and resets the remembered entry, so the next real value is drawn again. The icon table is
 * static and shared by every instance.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.util.Threshold;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CertificationViewHandler {

    /** Maps "COUNTRY|RATING" keys to their certification icon. */
    private static final Map<String, Integer> certificateIcons = new HashMap<>();
    private final WeakReference<Activity> activityRef;
    private final TextView textView;
    /**
     * Starts empty, so the first non-empty certification always differs from it and is drawn.
     */
    private String currentCertification = "";

    static {
        certificateIcons.put("DE|0", R.drawable.cert_de_0);
        certificateIcons.put("DE|6", R.drawable.cert_de_6);
        certificateIcons.put("DE|12", R.drawable.cert_de_12);
        certificateIcons.put("DE|16", R.drawable.cert_de_16);
        certificateIcons.put("DE|18", R.drawable.cert_de_18);
        certificateIcons.put("GB|U", R.drawable.cert_uk_u);
        certificateIcons.put("GB|PG", R.drawable.cert_uk_pg);
        certificateIcons.put("GB|12", R.drawable.cert_uk_12);
        certificateIcons.put("GB|12A", R.drawable.cert_uk_12a);
        certificateIcons.put("GB|15", R.drawable.cert_uk_15);
        certificateIcons.put("GB|18", R.drawable.cert_uk_18);
        certificateIcons.put("GB|R18", R.drawable.cert_uk_r18);
        certificateIcons.put("NL|AL", R.drawable.cert_nl_al);
        certificateIcons.put("NL|6", R.drawable.cert_nl_6);
        certificateIcons.put("NL|9", R.drawable.cert_nl_9);
        certificateIcons.put("NL|12", R.drawable.cert_nl_12);
        certificateIcons.put("NL|16", R.drawable.cert_nl_16);
        certificateIcons.put("HU|KN", R.drawable.cert_hu_kn);
        certificateIcons.put("HU|6", R.drawable.cert_hu_6);
        certificateIcons.put("HU|12", R.drawable.cert_hu_12);
        certificateIcons.put("HU|16", R.drawable.cert_hu_16);
        certificateIcons.put("HU|18", R.drawable.cert_hu_18);
        certificateIcons.put("HU|X", R.drawable.cert_hu_x);

        certificateIcons.put("IE|G", R.drawable.cert_ie_g);
        certificateIcons.put("IE|G_HOME", R.drawable.cert_ie_g_home);
        certificateIcons.put("IE|PG", R.drawable.cert_ie_pg);
        certificateIcons.put("IE|PG_HOME", R.drawable.cert_ie_pg_home);
        certificateIcons.put("IE|12A", R.drawable.cert_ie_12a);
        certificateIcons.put("IE|12_HOME", R.drawable.cert_ie_12_home);
        certificateIcons.put("IE|15A", R.drawable.cert_ie_15a);
        certificateIcons.put("IE|15_HOME", R.drawable.cert_ie_15_home);
        certificateIcons.put("IE|16", R.drawable.cert_ie_16);
        certificateIcons.put("IE|18", R.drawable.cert_ie_18);
        certificateIcons.put("IE|18_HOME", R.drawable.cert_ie_18_home);
    }

    public CertificationViewHandler(TextView textView, Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.textView = textView;
    }

    /**
     * Returns null for keys not in the table, which bind treats as the signal to draw the text
     * fallback.
     */
    private Drawable getDrawable(String name) {
        Integer certId = certificateIcons.get(name);
        if (certId != null) {
            return activityRef.get().getResources().getDrawable(certId);
        }

        return null;
    }

    public void bind(Movie medium) {
        if (medium != null
                && !TextUtils.isEmpty(medium.getCertifications())
                && !medium.getCertifications().toUpperCase().equals("X")) {
            // For example, "DE|12,GB|12A" splits into two entries, and only "DE|12" is used.
            String[] certificates = medium.getCertifications().split(",");
            // A value made only of commas splits to zero entries and skips this block.
            if (certificates.length >= 1) {
                if (Threshold.reachesLimit(Log.VERBOSE)) {
                    Log.v("CertificationViewHand", "use certification:" + certificates[0]);
                }
                String currentName = certificates[0];
                // Returning here also skips the fade-in, so rebinding the same certification does
                // not replay the animation.
                if (currentName.equals(currentCertification)) {
                    return;
                }
                // Text and background are cleared first because the previous entry may have used
                // the text fallback while this one uses an icon, or the other way round.
                textView.setText(null);
                textView.setBackgroundDrawable(null);
                textView.setVisibility(View.VISIBLE);
                currentCertification = currentName;
                Drawable drawable = getDrawable(currentName);
                if (drawable != null) {
                    // The icon goes in the right-hand compound drawable slot at its intrinsic
                    // size.
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                } else {
                    // no icon known: show the rating text inside a frame
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    // For example, "US|PG-13" splits into two parts and shows "PG-13"; an entry
                    // with no bar, such as "12", is shown as is.
                    String[] certificationData = currentName.split("\\|");
                    if (Threshold.reachesLimit(Log.VERBOSE)) {
                        Log.v("CertificationViewHand", "certificationData=" + Arrays.toString(certificationData));
                    }
                    if (certificationData.length == 2) {
                        textView.setText(certificationData[1]);
                    } else {
                        textView.setText(certificationData[0]);
                    }
                    textView.setBackgroundDrawable(activityRef.get().getResources().getDrawable(R.drawable.certificate_frame));
                }
            }
            // The fade-in plays after every change of the shown entry, whether it is an icon or
            // text.
            textView.startAnimation(AnimationUtils.loadAnimation(activityRef.get(), R.anim.youtube_fadein));
        } else {
            textView.setVisibility(View.GONE);
            // Resetting the remembered entry means that showing the same certification again later
            // is not treated as unchanged.
            currentCertification = "";
        }
    }
}
