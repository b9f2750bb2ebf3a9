/*
 * Shows seasons in an expandable list. Groups use expandable_list_group and children use
 * item_season, and SimpleExpandableListAdapter binds their map data. getChildView then adds each
 * season's title, poster and first format icon on top of that binding. The poster size and the
 * image options are computed once in the constructor from the screen's shorter side. Group views
 * get their font only when they are created.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.ImageLoaderHelper;

import java.util.List;
import java.util.Map;

public class SeasonExpandableListAdapter extends SimpleExpandableListAdapter {

    private final Activity activity;

    /**
     * Joined to a season's poster path when the poster is not a local file.
     */
    private final String posterBaseUrl;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions imageOptions;

    /**
     * Replaced in the constructor by values derived from the display size.
     */
    private int posterWidth = 0;
    private int posterHeight = 0;

    public SeasonExpandableListAdapter(final Activity activity, final String posterBaseUrl, final List<Map<String, String>> groupData, final String[] groupFrom, final int[] groupTo, final List<? extends List<? extends Map<String, ?>>> childData, final String[] childFrom, final int[] childTo) {
        super(activity, groupData, R.layout.expandable_list_group, groupFrom, groupTo, childData, R.layout.item_season, childFrom, childTo);
        this.activity = activity;
        this.posterBaseUrl = posterBaseUrl;

        this.imageLoader = ImageLoaderHelper.getImageLoader(activity);

        // avoid orientation problems with displaymetrics
        DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
        // Uses the shorter screen side so the size is the same in both orientations. For example,
        // 1080×1920 gives a width of 1080 / 8 = 135 and a height of (int)(135 × 1.45) = 195.
        posterWidth = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels) / 8;
        posterHeight = (int) (posterWidth * 1.45);

        // Placeholder drawables are chosen to suit the computed poster width.
        int loadingResId = AppSettings.getLoadingCoverResId(posterWidth);
        int noImageResId = AppSettings.getNoCoverResId(posterWidth);

        // Shows the loading cover while fetching and the no-cover image on failure or an empty
        // URI, and caches in both memory and disk.
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingResId)
                .showImageOnFail(noImageResId)
                .showImageForEmptyUri(noImageResId)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The base class creates or reuses the view and binds childFrom keys to childTo views
        // before the season details are added.
        View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

        TextView title = (TextView) v.findViewById(R.id.listItemText);
        ImageView cover = (ImageView) v.findViewById(R.id.listItemIcon);
        ImageView format = (ImageView) v.findViewById(R.id.listItemFormat);

        // Resizes the cover on every call, whether the view is new or recycled.
        ViewGroup.LayoutParams params = cover.getLayoutParams();
        params.width = posterWidth;
        params.height = posterHeight;
        cover.setLayoutParams(params);

        // Each child map is expected to hold the Season under the key "entry"; if it is missing,
        // the row keeps only the base binding.
        @SuppressWarnings("unchecked")
        final Season season = ((Map<String, Season>) getChild(groupPosition, childPosition)).get("entry");
        if (season != null) {
            // The title comes from the seasonPostfix string formatted with the season number.
            title.setText(activity.getString(R.string.seasonPostfix, season.getSeasonNumber()));
            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getLight(activity), title);
            }
            if (!TextUtils.isEmpty(season.getPosterPath())) {
                final boolean isFilePath = season.isPosterFilePath();
                final String url = isFilePath ? season.getPosterPathToFile() : (posterBaseUrl + season.getPosterPath());
                if (isFilePath) {
                    // load from file
                    imageLoader.displayImage("file://" + url, cover, imageOptions);
                } else {
                    // load from url
                    imageLoader.displayImage(url, cover, imageOptions);
                }
            } else {
                // With no poster, the no-image cover is set as the background rather than as the
                // image.
                cover.setBackgroundResource(R.drawable.cover_no_image_w92);
            }

            format.setVisibility(View.VISIBLE);
            // Shows only the first matching format, taken from a lookup with no previous format.
            format.setBackgroundResource(MediumFormat.getNextMatchingFormat(season.getFormatId(), null).resourceId);
        }

        // In landscape the child row gets a transparent background; orientation is checked on
        // every call.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            v.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        }

        return v;
    }

    @Override
    public View newGroupView(boolean isExpanded, ViewGroup parent) {
        // Runs only when a new group view is created. The landscape transparency is applied only
        // when the Roboto font setting is on, because it sits inside that check.
        View v = super.newGroupView(isExpanded, parent);

        if (AppSettings.useRobotoFont) {
            TextView tv = (TextView) v.findViewById(R.id.itemText);
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tv.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            }
            FontCache.apply(FontCache.getCondensedRegular(activity), tv);
        }

        return v;
    }

}
