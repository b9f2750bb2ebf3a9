/*
 * Builds poster grid cells for MovieData entries and recycles each cell through a view holder kept
 * in its tag. When a new cell is inflated, the cover and the selection overlay are sized to the
 * base adapter's poster dimensions, and the title is hidden or given a font according to the
 * settings. On each bind it sets the title, attaches a title tap that toggles the GridView's
 * checked state, and loads the poster. It then shows or hides the corner icon and dims entries
 * that carry highlight text.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;

import java.util.List;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class MovieGridAdapter extends BaseMovieListAdapter {

    // Grid whose checked state a title tap toggles; when it is null, no listener is attached.
    private final GridView gridView;

    public MovieGridAdapter(final GridView gridView, final Activity activity, final int layoutId, final List<MovieData> data) {
        super(activity, layoutId, data);
        this.gridView = gridView;
    }

    @SuppressLint({"DefaultLocale", "InflateParams"})
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            // Inflates the layout held in the base adapter's layoutRes field.
            convertView = inflater.inflate(layoutRes, null);

            // create holder pattern
            final MovieGridViewHolder viewHolder = new MovieGridViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.txtMovieGridListTitle);
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.imgMovieGridListRowCover);
            // Center-crop fills the fixed poster size without distortion, cutting off any
            // overflow.
            viewHolder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.topRightIcon = (ImageView) convertView.findViewById(R.id.iconTopRight);

            // hideGridTitle and useRobotoFont are read only when a cell is created, so changing
            // them affects newly inflated cells only.
            if (AppSettings.hideGridTitle) {
                viewHolder.title.setVisibility(View.GONE);
            } else if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getCondensedItalic(activity), viewHolder.title);
            }

            // The cast needs the cover's parent to be a RelativeLayout; any other parent throws a
            // ClassCastException here.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.cover.getLayoutParams();
            params.height = posterHeight;
            params.width = posterSize;
            viewHolder.cover.setLayoutParams(params);

            viewHolder.selectionOverlay = convertView.findViewById(R.id.gridViewImgSelectionOverlay);
            // The overlay gets the same params object as the cover, so it matches the cover's size
            // and rules, and a later change to one affects both.
            viewHolder.selectionOverlay.setLayoutParams(params);

            // save viewholder
            convertView.setTag(viewHolder);
        }

        // fill data
        final MovieData entry = getItem(position);
        final MovieGridViewHolder viewHolder = (MovieGridViewHolder) convertView.getTag();
        // Hidden titles are skipped; visibility is set only at creation, so it doubles as the
        // check for hideGridTitle.
        if (viewHolder.title.getVisibility() != View.GONE) {
        	viewHolder.title.setText(entry.title);
        }
        
        if (gridView != null && !CurrentMediumList.getInstance().isPublicList()) {
            viewHolder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    gridView.setItemChecked(position, !gridView.isItemChecked(position));
                }
            });
        }

        // Clears the old poster so a recycled cell does not show it while the new image loads.
        viewHolder.cover.setImageDrawable(null);
        if (entry.posterPath != null) {
        	if (entry.posterIsFile) {
        		// load from file
                getImageLoader().displayImage("file://" + entry.posterPath, viewHolder.cover, displayOptions);
        	} else {
                // load from url
                getImageLoader().displayImage(imageUrlPrefix + entry.posterPath, viewHolder.cover, displayOptions);
        	}
        } else {
            // An empty URI lets the image loader apply the empty-URI handling from displayOptions
            // to this view.
            getImageLoader().displayImage("", viewHolder.cover, displayOptions);
        }

        // set top right icon
        if (viewHolder.topRightIcon != null) {
            // A positive resource id shows the icon. Otherwise the icon becomes INVISIBLE, which
            // keeps its space in the layout, and its drawable is cleared.
            if (entry.iconResId > 0) {
                viewHolder.topRightIcon.setVisibility(View.VISIBLE);
                viewHolder.topRightIcon.setImageResource(entry.iconResId);
            } else {
                viewHolder.topRightIcon.setVisibility(View.INVISIBLE);
                viewHolder.topRightIcon.setImageDrawable(null);
            }
        }

        // dim entries that have a highlight text
        if (TextUtils.isEmpty(entry.highlightText)) {
            convertView.setAlpha(1f);
        } else {
            convertView.setAlpha(0.3f);
        }
        return convertView;
    }

    static class MovieGridViewHolder {
        public TextView title;
        public ImageView cover;
        public View selectionOverlay;
        public ImageView topRightIcon;
    }

}
