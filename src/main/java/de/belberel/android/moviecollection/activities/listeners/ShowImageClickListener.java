/*
 * Opens an image full screen in ShowImageActivity with a landscape flag. The path is supplied
 * later through setImagePath, and taps before a non-empty path is set are ignored.
 */
package de.belberel.android.moviecollection.activities.listeners;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import de.belberel.android.moviecollection.activities.ShowImageActivity;

import java.util.concurrent.atomic.AtomicReference;

public class ShowImageClickListener implements View.OnClickListener {

    /**
     * An AtomicReference lets setImagePath and onClick run on different threads and still see the
     * latest path.
     */
    private final AtomicReference<String> imagePath = new AtomicReference<String>();

    private final Activity activity;

    public ShowImageClickListener(Activity activity) {
        this.activity = activity;

    }

    public void setImagePath(String imagePath) {
        this.imagePath.set(imagePath);
    }

    @Override
    public void onClick(View view) {
        if (!TextUtils.isEmpty(imagePath.get())) {
            Intent intent = new Intent(activity, ShowImageActivity.class);
            intent.putExtra("image_path", imagePath.get());
            intent.putExtra("show_in_landscape", true);
            activity.startActivity(intent);
        }
    }
}
