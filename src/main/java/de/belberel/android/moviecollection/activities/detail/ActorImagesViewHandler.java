/*
 * Shows a movie's characters as a horizontal image list, built in the constructor with
 * disk-cached, fade-in options and a CharacterAdapter. bind fills the adapter and shows the list,
 * or hides it when the movie has no character list.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.ui.adapter.CharacterAdapter;
import de.belberel.android.moviecollection.ui.animation.AnimationFactory;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.Threshold;

import java.lang.ref.WeakReference;

public class ActorImagesViewHandler {

    private final WeakReference<Activity> activityRef;
    private final RecyclerView imageList;
    private final DisplayImageOptions imageOptions;
    private CharacterAdapter charactersAdapter;

    public ActorImagesViewHandler(final RecyclerView imageList, final Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        this.imageList = imageList;
        this.imageList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        final int loadingResId = AppSettings.getLoadingCoverResId(342);

        // RGB_565 halves bitmap memory compared with ARGB_8888. There is no memory cache, images
        // are cached on disk, and they fade in over 300 ms.
        imageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(loadingResId)
                .showImageOnFail(loadingResId)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .build();

        charactersAdapter = new CharacterAdapter(imageOptions, imageList);

        this.imageList.setAdapter(charactersAdapter);
    }

    /**
     * Only a null character list hides the view; an empty list still makes the list visible.
     */
    public void bind(final Movie movie, final ImageLoader imageLoader, final AnimationFactory factory) {
        boolean hide = true;
        if (movie.getCharacters() != null) {
            hide = false;
            if (Threshold.reachesLimit(Log.DEBUG)) {
                Log.d("ActorImagesViewHandler", "Character list found for movie. [size=" + movie.getCharacters().size() + "]");
            }
            // The loader is set before the characters it is used to load.
            charactersAdapter.setImageLoader(imageLoader);
            charactersAdapter.setCharacters(movie.getCharacters());

        } else {
            if (Threshold.reachesLimit(Log.DEBUG)) {
                Log.d("ActorImagesViewHandler", "No characters exists on movie");
            }
        }

        if (hide) {
            imageList.setVisibility(View.GONE);
        } else {
            imageList.setVisibility(View.VISIBLE);
            // The animation runs only when a factory is given and the list is shown.
            if (factory != null) {
                imageList.startAnimation(factory.createAnimation());
            }
        }
    }

}
