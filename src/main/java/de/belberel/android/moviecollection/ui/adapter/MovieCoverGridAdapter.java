/*
 * Shows cover images as grid tiles. Each image is loaded from coverBaseUrl plus the ImageInfo's
 * file path through a disk-caching loader. The tile size is fixed at construction from coverWidth,
 * and the height is derived from that width.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.net.tmdb.model.ImageInfo;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.ImageLoader;
import de.belberel.android.moviecollection.util.ImageLoaderHelper;

import java.util.List;

@SuppressLint("DefaultLocale")
public class MovieCoverGridAdapter extends ArrayAdapter<ImageInfo> {
    
    private final ImageLoader imageLoader;
    private final int coverWidth;
    private final int coverHeight;
    /**
     * This is the same list handed to the base adapter; getView reads it directly by position.
     */
    private final List<ImageInfo> movies;
    private final Activity activity;
    private final String coverBaseUrl;
    private final int cacheWidth;
    private final int cacheHeight;
    private final DisplayImageOptions displayOptions;

    public MovieCoverGridAdapter(Activity activity, int textViewResourceId, List<ImageInfo> movies,
            int coverWidth, String imageBaseUrl) {
        super(activity, textViewResourceId, movies);
        this.movies = movies;
        this.activity = activity;
        this.coverBaseUrl = imageBaseUrl;
        
        this.coverWidth = coverWidth;
        // The height is 1.45 times the width, truncated to an int: a width of 200 gives 290, and a
        // width of 101 gives 146.
        coverHeight = (int) (coverWidth * 1.45);
        // cacheWidth and cacheHeight hold drawable resource ids chosen by AppSettings for this
        // width. cacheWidth is shown while an image loads, and cacheHeight is shown on failure or
        // for an empty URI.
        cacheWidth = AppSettings.getLoadingCoverResId(this.coverWidth);
        cacheHeight = AppSettings.getNoCoverResId(this.coverWidth);
        
        imageLoader = ImageLoaderHelper.getDiskLoader(activity);
        // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888. Covers are cached on
        // disk only, not in memory.
        displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(cacheHeight)
                .showImageOnLoading(cacheWidth).showImageForEmptyUri(cacheHeight).cacheInMemory(false).cacheOnDisk(true).build();
    }

    static class CoverViewHolder {
        public ImageView imageView;

    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.movie_cover_grid_tile_layout, null);
            CoverViewHolder viewHolder = new CoverViewHolder();

            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.imgMovieGridListRowCover);
            // The size and CENTER_CROP are set once at inflation, and recycled tiles keep them.
            // The cast expects the image's parent in the tile layout to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
            params.height = coverHeight;
            params.width = coverWidth;
            viewHolder.imageView.setLayoutParams(params);
            viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            rowView.setTag(viewHolder);
        }

        ImageInfo movie = movies.get(position);
        CoverViewHolder holder = (CoverViewHolder) rowView.getTag();
        // No separator is inserted, so a base B and a path /p.jpg give B/p.jpg.
        String coverUrl = coverBaseUrl + movie.getFilePath();

        imageLoader.displayImage(coverUrl, holder.imageView, displayOptions);

        return rowView;
    }
}
