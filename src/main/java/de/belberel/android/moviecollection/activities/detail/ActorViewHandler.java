/*
 * Builds a table of actor rows from a movie's actors string, one line per actor in the form
 * name#role. Each row is three text views (name, " - ", role) styled with the detail text
 * appearance, scaled by the text size multiplier and optionally set in Roboto Light. Title and
 * table visibility depend on whether any row was built and whether the string is empty.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.ui.animation.AnimationFactory;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.Threshold;
import de.belberel.android.ui.view.SizeableTextView;

import java.lang.ref.WeakReference;

public class ActorViewHandler {

    private final TextView titleView;
    private final TableLayout actorTable;
    private final WeakReference<Activity> activityRef;

    public ActorViewHandler(final TextView titleView, final TableLayout actorTable, final Activity activity) {
        this.titleView = titleView;
        this.actorTable = actorTable;
        this.activityRef = new WeakReference<Activity>(activity);
    }

    public void bind(final Movie movie, final AnimationFactory factory) {
        boolean hide = true;
        // An empty string, or one starting with "$\n", builds no rows.
        if (TextUtils.isEmpty(movie.getActors()) || movie.getActors().startsWith("$\n")) {
            // hide actors
            if (Threshold.reachesLimit(Log.DEBUG)) {
                Log.d("ActorViewHandler", "Should show actor images.");
            }
        } else {
            // Clearing first keeps repeated binds from stacking duplicate rows.
            actorTable.removeAllViews();
            // Example: "A#Hero\nB\nC#x#y" gives rows "A - Hero" and "B - --"; "C#x#y" splits into
            // 3 parts and is skipped. String.split drops trailing empty parts, so "D#" yields one
            // part and role "--", and an empty line yields a row with an empty name.
            for (final String actor : movie.getActors().split("\n")) {
                final String[] tsplit = actor.split("#");
                if (tsplit.length == 1 || tsplit.length == 2) {
                    // The table is shown as soon as at least one line produced a row.
                    hide = false;
                    final TableRow tableRow = new TableRow(activityRef.get());
                    final SizeableTextView actorName = new SizeableTextView(activityRef.get());
                    final SizeableTextView actorSeperator = new SizeableTextView(activityRef.get());
                    final SizeableTextView actorRole = new SizeableTextView(activityRef.get());
                    // The appearance is applied before scaling, because it sets the base size that
                    // the multiplier then scales. Example: 42 px with multiplier 1.2 becomes 50.4
                    // px.
                    actorName.setTextAppearance(activityRef.get(), R.style.BaseTextMovieDetails);
                    actorSeperator.setTextAppearance(activityRef.get(), R.style.BaseTextMovieDetails);
                    actorRole.setTextAppearance(activityRef.get(), R.style.BaseTextMovieDetails);

                    actorName.setTextSize(TypedValue.COMPLEX_UNIT_PX, actorName.getTextSize() * AppSettings.textSizeMultiplier);
                    actorName.setGravity(Gravity.LEFT);
                    actorSeperator.setGravity(Gravity.CENTER_HORIZONTAL);
                    actorSeperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, actorSeperator.getTextSize() * AppSettings.textSizeMultiplier);
                    actorRole.setGravity(Gravity.LEFT);
                    actorRole.setTextSize(TypedValue.COMPLEX_UNIT_PX, actorRole.getTextSize() * AppSettings.textSizeMultiplier);

                    if (AppSettings.useRobotoFont) {
                        FontCache.apply(FontCache.getLight(activityRef.get()), actorName, actorSeperator, actorRole);
                    }

                    actorName.setText(tsplit[0]);
                    actorSeperator.setText(" - ");
                    // A missing role shows "--".
                    actorRole.setText(tsplit.length >= 2 ? tsplit[1] : "--");

                    tableRow.addView(actorName);
                    tableRow.addView(actorSeperator);
                    tableRow.addView(actorRole);

                    actorTable.addView(tableRow);
                }
            }
        }

        if (hide) {
            // When no row was built but the string is non-empty, for example the "$\n" case, the
            // title stays visible and only the table is hidden.
            if (TextUtils.isEmpty(movie.getActors())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                if (factory != null) {
                    titleView.startAnimation(factory.createAnimation());
                }
            }
            actorTable.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            actorTable.setVisibility(View.VISIBLE);
            if (factory != null) {
                titleView.startAnimation(factory.createAnimation());
                actorTable.startAnimation(factory.createAnimation());
            }
        }
    }
}
