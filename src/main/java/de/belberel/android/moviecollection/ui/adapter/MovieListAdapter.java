/*
 * Builds the detailed list rows for MovieData entries and reuses them through a view holder stored
 * as each row's tag. A new row is inflated, its views are looked up once, fonts are applied, and
 * the cover is sized to the base adapter's poster dimensions. Each bind then fills the title, the
 * genre, the custom text, and a line that shows either the last-seen text or a highlight text. It
 * also loads the poster, attaches a tap on the cover wrapper that toggles the ListView's checked
 * state, and fills three format icons in a chain that stops at the first missing format.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.MapBuilder;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;

import java.util.List;

@SuppressLint({"DefaultLocale", "ViewConstructor"})
public class MovieListAdapter extends BaseMovieListAdapter {

    // List whose checked state a tap on the cover wrapper toggles; when it is null, no listener is
    // attached.
    private final ListView listView;

    public MovieListAdapter(final ListView listView, final Activity context, final int layoutId, final List<MovieData> data) {
        super(context, layoutId, data);
        this.listView = listView;
    }

    // Sets or clears (resId 0) the background of an optional view. A failure is logged and sent to
    // Google Analytics as a non-fatal exception instead of breaking the row.
    private void setCellBackground(final View v, final int resId) {
        if (v != null) {
            try {
                v.setBackgroundResource(resId);
            } catch (Exception e) {
                Log.e("MovieListAdapter", "Error setBackgroundResource", e);
                com.google.analytics.tracking.android.EasyTracker.getInstance(activity).send(MapBuilder.createException(new StandardExceptionParser(activity, null).getDescription(Thread.currentThread().getName(), e), false).build());
            }
        }
    }

    @SuppressLint({"DefaultLocale", "InflateParams"})
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            // Always inflates item_medium_list, not the base adapter's layoutRes.
            convertView = inflater.inflate(R.layout.item_medium_list, null);

            // create holder pattern
            final MovieListViewHolder viewHolder = new MovieListViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.txtMovieListRowTitle);
            viewHolder.genre = (TextView) convertView.findViewById(R.id.txtMovieListRowGenre);
            viewHolder.customText = (TextView) convertView.findViewById(R.id.txtMovieListRowCustom);
            viewHolder.lastSeen = (TextView) convertView.findViewById(R.id.txtMovieListRowLastSeen);
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.imgMovieListRowCover);
            viewHolder.coverWrapper = (FrameLayout) convertView.findViewById(R.id.imgMovieListRowCoverWrapper);

            // The title gets condensed italic, and the three secondary texts get the light face.
            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getCondensedItalic(activity), viewHolder.title);
                FontCache.apply(FontCache.getLight(activity), viewHolder.genre, viewHolder.lastSeen, viewHolder.customText);
            }

            // Skips sizing when the layout has no cover view.
            if (viewHolder.cover != null) {
                final ViewGroup.LayoutParams params = viewHolder.cover.getLayoutParams();
                params.height = posterHeight;
                params.width = posterSize;
                viewHolder.cover.setLayoutParams(params);
            }
            viewHolder.formatIcon = (ImageView) convertView.findViewById(R.id.imgMovieListRowFormatIcon);
            viewHolder.formatIcon2 = (ImageView) convertView.findViewById(R.id.imgMovieListRowFormatIcon2);
            viewHolder.formatIcon3 = (ImageView) convertView.findViewById(R.id.imgMovieListRowFormatIcon3);

            // save viewholder
            convertView.setTag(viewHolder);
        }

        // fill data
        final MovieData entry = getItem(position);
        final MovieListViewHolder viewHolder = (MovieListViewHolder) convertView.getTag();
        // The escaped title is followed by the year and, when it is 0 or more, by the number, both
        // in small grey text; for example, year null and number 2 add only "#2".
        viewHolder.title.setText(Html.fromHtml(TextUtils.htmlEncode(entry.title)
                + (entry.year != null ? "&nbsp;&nbsp;&nbsp;<font color=\""
                + activity.getResources().getColor(R.color.grey_list_year)
                + "\"><small>(" + entry.year + ")</small></font>" : "")
                + (entry.number >= 0 ? "&nbsp;&nbsp;&nbsp;<font color=\""
                + activity.getResources().getColor(R.color.grey_list_year)
                + "\"><small>#" + entry.number + "</small></font>" : "")
        ));

        // Visibility is set on both branches because a recycled row may carry the state from
        // another entry.
        if (entry.genre != null) {
            viewHolder.genre.setText(entry.genre);
            viewHolder.genre.setVisibility(View.VISIBLE);
        } else {
            viewHolder.genre.setVisibility(View.GONE);
        }

        // Custom text is hidden when it is null or when the current list is public.
        if (entry.customText == null || CurrentMediumList.getInstance().isPublicList()) {
            viewHolder.customText.setVisibility(View.GONE);
        } else {
            viewHolder.customText.setVisibility(View.VISIBLE);
            viewHolder.customText.setText(entry.customText);
        }

        // With no highlight text, the line shows lastSeen or an empty string. Otherwise the
        // highlight text replaces it in bold red; for example, highlightText "Lent" shows a red
        // bold "Lent" whatever lastSeen holds.
        viewHolder.lastSeen.setText(TextUtils.isEmpty(entry.highlightText) ? TextUtils.isEmpty(entry.lastSeen) ? "" : entry.lastSeen : Html.fromHtml("<font color=\"" + activity.getResources().getColor(R.color.red) + "\"><b>" + entry.highlightText + "</b></font>"));

        if (viewHolder.cover != null) {
            // Clears the old poster before the new load so a recycled row does not show it.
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
                // An empty URI lets the image loader apply the empty-URI handling from
                // displayOptions.
                getImageLoader().displayImage("", viewHolder.cover, displayOptions);
            }
        }

        // The tap target and the animation target are the wrapper, not the cover. The listener
        // captures this bind's position, so it is replaced on each bind.
        if (listView != null && !CurrentMediumList.getInstance().isPublicList()) {
            viewHolder.coverWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listView.setItemChecked(position, !listView.isItemChecked(position));
                    Animator animation = AnimatorInflater.loadAnimator(getContext(), R.animator.scale_click);
                    animation.setTarget(viewHolder.coverWrapper);
                    animation.start();
                }
            });
        }

        // The OTHER format clears all three icon slots.
        if (entry.formatId == MediumFormat.OTHER.id) {
            setCellBackground(viewHolder.formatIcon, 0);
            setCellBackground(viewHolder.formatIcon2, 0);
            setCellBackground(viewHolder.formatIcon3, 0);
        } else {
            // Each later lookup runs only if the previous one found a format other than OTHER. The
            // first OTHER clears that slot and every slot after it; for example, two matches set
            // icons 1 and 2 and clear icon 3.
            final MediumFormat format1 = MediumFormat.getNextMatchingFormat(entry.formatId, null);
            if (format1 != MediumFormat.OTHER) {
                setCellBackground(viewHolder.formatIcon, format1.resourceId);
                final MediumFormat format2 = MediumFormat.getNextMatchingFormat(entry.formatId, format1);
                if (format2 != MediumFormat.OTHER) {
                    setCellBackground(viewHolder.formatIcon2, format2.resourceId);
                    final MediumFormat format3 = MediumFormat.getNextMatchingFormat(entry.formatId, format2);
                    if (format3 != MediumFormat.OTHER) {
                        setCellBackground(viewHolder.formatIcon3, format3.resourceId);
                        MediumFormat.getNextMatchingFormat(entry.formatId, format3);
                    } else {
                        setCellBackground(viewHolder.formatIcon3, 0);
                    }
                } else {
                    setCellBackground(viewHolder.formatIcon2, 0);
                    setCellBackground(viewHolder.formatIcon3, 0);
                }
            } else {
                setCellBackground(viewHolder.formatIcon, 0);
                setCellBackground(viewHolder.formatIcon2, 0);
                setCellBackground(viewHolder.formatIcon3, 0);
            }
        }

        return convertView;
    }

    // Caches the row's child views so findViewById runs once per inflated row.
    static class MovieListViewHolder {
        public TextView title;
        public TextView genre;
        public TextView customText;
        public TextView lastSeen;
        public ImageView cover;
        public FrameLayout coverWrapper;
        public ImageView formatIcon;
        public ImageView formatIcon2;
        public ImageView formatIcon3;
    }

}
