/*
 * Opens a medium's poster full screen in ShowImageActivity when tapped, passing the poster path
 * and a portrait flag. A null medium or an empty poster path makes the tap do nothing.
 */
package de.belberel.android.moviecollection.activities.listeners;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;

import de.belberel.android.moviecollection.activities.ShowImageActivity;
import de.belberel.android.moviecollection.db.entities.Medium;

public class PosterClickListener implements View.OnClickListener {
    private final Medium medium;
    private final Context context;

    public PosterClickListener(Context context, Medium medium) {
        this.context = context;
        this.medium = medium;
    }

    @Override
    public void onClick(View v) {
        if (medium != null && !TextUtils.isEmpty(medium.getPosterPath())) {
            // Haptic feedback is given only when the image will actually open.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            Intent intent = new Intent(context, ShowImageActivity.class);
            intent.putExtra("image_path", medium.getPosterPath());
            intent.putExtra("show_in_portrait", true);
            context.startActivity(intent);
        }
    }
}
