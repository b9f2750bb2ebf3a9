/*
 * Shows a titled, horizontal list of the media an actor appeared in. The constructor hides the
 * title and attaches a CreditsAdapter with disk-cached, fade-in image options. bind either fills
 * the adapter from the actor's credits or hides both views.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belberel.android.moviecollection.db.entities.Actor;
import de.belberel.android.moviecollection.ui.adapter.CreditsAdapter;
import de.belberel.android.moviecollection.ui.animation.AnimationFactory;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.Threshold;

import java.lang.ref.WeakReference;

public class ActorCreditsViewHandler {

    private final WeakReference<Activity> activityRef;
    private final TextView titleView;
    private final RecyclerView creditsList;
    private final DisplayImageOptions imageOptions;
    private final CreditsAdapter creditsAdapter;

    public ActorCreditsViewHandler(final TextView titleView, final RecyclerView creditsList, final Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        this.titleView = titleView;
        // INVISIBLE keeps the title's space until bind switches it to GONE or VISIBLE.
        this.titleView.setVisibility(View.INVISIBLE);
        this.creditsList = creditsList;
        this.creditsList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The same placeholder resource is used for both loading and failed images below.
        final int loadingResId = AppSettings.getLoadingCoverResId(342);

        // RGB_565 stores 2 bytes per pixel instead of 4. Images are cached on disk only, not in
        // memory, and fade in over 300 ms.
        imageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(loadingResId)
                .showImageOnFail(loadingResId)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .build();

        creditsAdapter = new CreditsAdapter(imageOptions, creditsList, activity);
        this.creditsList.setAdapter(creditsAdapter);
    }

    /**
     * A null credits result or an empty media list hides both title and list. Otherwise the
     * adapter gets the loader and media, and each view gets its own animation when a factory is
     * given.
     */
    public void bind(final Actor actor, final ImageLoader imageLoader, final AnimationFactory factory) {
        boolean hide = true;

        if (actor.getCreditsResult() != null && !actor.getCreditsResult().getMediums().isEmpty()) {
            hide = false;
            if (Threshold.reachesLimit(Log.DEBUG)) {
                Log.d("ActorCreditsViewHandler", "Movie credits list found for actor. [size=" + actor.getCreditsResult().getMediums().size() + "]");
            }

            // The loader is handed over before the media list it is used to display.
            creditsAdapter.setImageLoader(imageLoader);
            creditsAdapter.setMedia(actor.getCreditsResult().getMediums());
        } else {
            if (Threshold.reachesLimit(Log.DEBUG)) {
                Log.d("ActorCreditsViewHandler", "No movie credits exists for actor");
            }
        }

        // GONE removes both views from layout, not just from sight.
        if (hide) {
            titleView.setVisibility(View.GONE);
            creditsList.setVisibility(View.GONE);
        } else {
            creditsList.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            if (factory != null) {
                titleView.startAnimation(factory.createAnimation());
                creditsList.startAnimation(factory.createAnimation());
            }
        }
    }

}
