/*
 * Shows backdrop images with a checkbox each and reports which ones are checked. The checked state
 * lives in a SparseBooleanArray supplied by the caller and is keyed by list position, so the
 * caller and getSelectedItems read the same state that the checkboxes write. Each image loads
 * through the disk loader from the URL prefix plus the image's file path, and is sized to the
 * given width with a height of 0.56 times that width, center-cropped. Tapping the image toggles
 * its checkbox, which in turn stores the new state.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.net.tmdb.model.ImageInfo;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.DiskImageLoader;
import de.belberel.android.moviecollection.util.ImageLoaderHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class SelectableMovieAdapter extends ArrayAdapter<ImageInfo> {

    /**
     * Shared with the caller; key is list position, value is whether that image is checked.
     */
    private final SparseBooleanArray checkedStates;
    private final Activity activity;
    private final int coverHeight;
    private final int coverWidth;
    private final int rowLayoutRes;
    private final List<ImageInfo> movies;
    private final DiskImageLoader imageLoader;
    private final DisplayImageOptions displayOptions;
    private final String imageUrlPrefix;
    private final int imageWidth;
    private final int imageSize;

    public SelectableMovieAdapter(final Activity activity, final int rowLayoutRes,
            final List<ImageInfo> movies,
            final SparseBooleanArray checkedStates, final int backdropWidth, final String imageUrlPrefix) {
        super(activity, rowLayoutRes, movies);
        this.activity = activity;
        this.rowLayoutRes = rowLayoutRes;
        this.imageUrlPrefix = imageUrlPrefix;
        this.coverWidth = backdropWidth;
        // Height is 0.56 of the width, truncated: width 780 gives 780 * 0.56 = 436.8, so height
        // 436.
        this.coverHeight = (int) (backdropWidth * 0.56);
        // imageWidth holds the loading-cover drawable id and imageSize the no-cover drawable id,
        // both chosen by cover width.
        this.imageWidth = AppSettings.getLoadingCoverResId(coverWidth);
        this.imageSize = AppSettings.getNoCoverResId(coverWidth);

        this.movies = movies;
        this.checkedStates = checkedStates;
        imageLoader = ImageLoaderHelper.getDiskLoader(activity);

        // Images are cached on disk but not in memory; the no-cover image shows for failed loads
        // and empty URIs.
        displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(imageSize).showImageOnLoading(imageWidth).showImageForEmptyUri(imageSize)
                .cacheInMemory(false).cacheOnDisk(true).build();

    }

    /**
     * Collects the checked items by scanning every position; the result is a HashSet, so order is
     * lost and items that are equal by ImageInfo's equals count once.
     */
    public Set<ImageInfo> getSelectedItems() {
        Set<ImageInfo> info = new HashSet<>();
        for (int i = 0; i < movies.size(); i++) {
            if (checkedStates.get(i)) {
                info.add(movies.get(i));
            }
        }
        return info;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View viewRow = convertView;

        // Size and scale type are set once per inflated row; reused rows keep them.
        if (viewRow == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            viewRow = inflater.inflate(rowLayoutRes, null);

            final ImageCheckHolder holder = new ImageCheckHolder();
            holder.imageView = (ImageView) viewRow.findViewById(R.id.imgBackdrop);
            holder.checkBox = (CheckBox) viewRow.findViewById(R.id.checkBox);

            // The cast requires the image view's parent in the row layout to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.imageView.getLayoutParams();
            params.height = coverHeight;
            params.width = coverWidth;
            holder.imageView.setLayoutParams(params);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            viewRow.setTag(holder);
        }

        final ImageInfo imageInfo = movies.get(position);
        final ImageCheckHolder holder = (ImageCheckHolder) viewRow.getTag();

        // Listeners are replaced on every call so they act on the position this row now shows, not
        // the one it was first built for.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            }
        });
        // The checkbox listener is set before setChecked below, so the state set for the new
        // position writes back into its own entry rather than into the entry of the position the
        // row showed before.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean checked) {
                checkedStates.put(position, checked);
            }
        });
        // Positions that were never touched count as unchecked.
        holder.checkBox.setChecked(checkedStates.get(position, false));
        imageLoader.displayImage(imageUrlPrefix + imageInfo.getFilePath(), holder.imageView, displayOptions);

        return viewRow;
    }

    static class ImageCheckHolder {
        public ImageView imageView;
        public CheckBox checkBox;
    }

}
