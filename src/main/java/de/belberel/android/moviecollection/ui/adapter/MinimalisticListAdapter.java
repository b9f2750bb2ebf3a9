/*
 * Builds compact list rows for MovieData entries and reuses each inflated row through a view
 * holder kept in the row's tag. Each getView call picks an alternating background from the row's
 * parity. Only when no recycled view is given does it inflate and set up the row. It then fills
 * the title, the optional custom text, the poster, a cover tap that toggles the ListView's checked
 * state, and up to three format icons. Orientation is read once in the constructor, and in
 * portrait only the first format icon is ever filled. Poster sizes, image options and the URL
 * prefix come from the base adapter.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
public class MinimalisticListAdapter extends BaseMovieListAdapter {

    // List whose checked state a cover tap toggles; when it is null, no click listener is
    // attached.
    private final ListView listView;

    // Taken once at construction, so this adapter instance never sees a later orientation change.
    private final boolean isPortrait;

    public MinimalisticListAdapter(final ListView listView, final Activity context, final int layoutId, final List<MovieData> data) {
        super(context, layoutId, data);
        this.listView = listView;
        // Sets the list's divider height to 1 pixel, as a side effect of creating the adapter.
        this.listView.setDividerHeight(1);
        this.isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // Sets a background resource on an optional view; a null view is ignored and a resId of 0
    // removes the background. A failure is logged and sent to Google Analytics as a non-fatal
    // exception, so one bad icon cannot stop the row from rendering.
    private void setCellBackground(final View v, final int resId) {
        if (v != null) {
            try {
                v.setBackgroundResource(resId);
            } catch (Exception e) {
        		Log.e("MinimalisticListAdapter", "Error setBackgroundResource", e);
                com.google.analytics.tracking.android.EasyTracker.getInstance(activity).send(MapBuilder.createException(new StandardExceptionParser(activity, null).getDescription(Thread.currentThread().getName(), e), false).build());
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Even positions keep the default selector and odd ones get the alternative; for example,
        // position 3 gives 3 % 2 = 1, so the row gets the alternative background.
        int registerBackground = R.drawable.list_item_selector;
        switch (position % 2) {
            case 0:
                break;
            case 1:
                registerBackground = R.drawable.list_item_selector_alternative;
                break;
        }

        if (convertView == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            // Always inflates the minimalistic row layout, whatever layoutId was passed to the
            // constructor.
            convertView = inflater.inflate(R.layout.item_medium_list_minimalistic, null);

            //create holder pattern
            final MinimalisticViewHolder viewHolder = new MinimalisticViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.txtMovieListRowTitle);
            viewHolder.customText = (TextView) convertView.findViewById(R.id.txtMovieListRowCustom);
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.imgMovieListRowCover);
            // May be null if the layout lacks this view, which is why it is null-checked before
            // use further down.
            viewHolder.distanceHelper = convertView.findViewById(R.id.distanceHelper);

            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getCondensedItalic(activity), viewHolder.title);
            }

            // findViewById returns null when the layout has no cover, so the sizing is skipped in
            // that case.
            if (viewHolder.cover != null) {
                final ViewGroup.LayoutParams params = viewHolder.cover.getLayoutParams();
                params.height = posterHeight;
                params.width = posterSize;
                viewHolder.cover.setLayoutParams(params);
            }
            viewHolder.formatIcon = (ImageView) convertView.findViewById(R.id.imgMovieListRowFormatIcon);
            viewHolder.formatIcon2 = (ImageView) convertView.findViewById(R.id.imgMovieListRowFormatIcon2);
            viewHolder.formatIcon3 = (ImageView) convertView.findViewById(R.id.imgMovieListRowFormatIcon3);

            // In portrait the second and third icons are cleared once, when the row is created;
            // the binding code below never touches them in portrait, so they stay empty across
            // recycling.
            if (isPortrait) {
                setCellBackground(viewHolder.formatIcon2, 0);
                setCellBackground(viewHolder.formatIcon3, 0);
            }

            //save viewholder
            convertView.setTag(viewHolder);
        }

        //fill data
        final MovieData entry = getItem(position);
        // Assumes that every recycled view was built by the branch above and so carries this
        // holder as its tag.
        final MinimalisticViewHolder viewHolder = (MinimalisticViewHolder) convertView.getTag();
        // Uses setBackgroundDrawable below API 16 and setBackground from then on. It runs on every
        // bind because a recycled row may now sit at the other parity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            convertView.setBackgroundDrawable(getContext().getResources().getDrawable(registerBackground));
        } else {
            convertView.setBackground(getContext().getResources().getDrawable(registerBackground));
        }
        // The title is HTML-escaped, then the year and the number are appended in small grey text,
        // each after three non-breaking spaces. The number appears only when it is 0 or more; for
        // example, year 1999 and number -1 add only "(1999)".
        viewHolder.title.setText(Html.fromHtml(TextUtils.htmlEncode(entry.title)
                + (entry.year != null ? "&nbsp;&nbsp;&nbsp;<font color=\""
                + activity.getResources().getColor(R.color.grey_list_year)
                + "\"><small>(" + entry.year + ")</small></font>" : "")
                + (entry.number >= 0 ? "&nbsp;&nbsp;&nbsp;<font color=\""
                + activity.getResources().getColor(R.color.grey_list_year)
                + "\"><small>#" + entry.number + "</small></font>" : "")
        ));

        // Custom text is hidden when it is null or when the current list is public.
        if (entry.customText == null || CurrentMediumList.getInstance().isPublicList()) {
            viewHolder.customText.setVisibility(View.GONE);
        } else {
            viewHolder.customText.setVisibility(View.VISIBLE);
            viewHolder.customText.setText(entry.customText);
        }

        if (viewHolder.cover != null) {
            // Clears the old poster first, so a recycled row does not show the previous entry's
            // image while the new one loads.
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
                // Passes an empty URI so the image loader still takes charge of this view and
                // applies the empty-URI handling from displayOptions.
                getImageLoader().displayImage("", viewHolder.cover, displayOptions);
            }
        }

        // Attaches the toggle only when a list exists and the list is not public. The listener
        // captures this bind's position, so it is replaced on every bind.
        if (listView != null && !CurrentMediumList.getInstance().isPublicList()) {
            viewHolder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Inverts the checked state of this row, then plays the scale_click animator
                    // on the cover as feedback.
                    listView.setItemChecked(position, !listView.isItemChecked(position));
                    Animator animation = AnimatorInflater.loadAnimator(getContext(), R.animator.scale_click);
                    animation.setTarget(viewHolder.cover);
                    animation.start();
                }
            });
        }

        // The OTHER format means there are no icons, so the first icon is cleared, and in
        // landscape the other two are cleared as well.
        if (entry.formatId == MediumFormat.OTHER.id) {
            setCellBackground(viewHolder.formatIcon, 0);
            if (!isPortrait) {
                setCellBackground(viewHolder.formatIcon2, 0);
                setCellBackground(viewHolder.formatIcon3, 0);
            }
        } else {
            // Each lookup passes the previous result. A result of OTHER is treated as "no match"
            // and clears that slot.
            final MediumFormat format1 = MediumFormat.getNextMatchingFormat(entry.formatId, null);
            if (format1 != MediumFormat.OTHER) {
                setCellBackground(viewHolder.formatIcon, format1.resourceId);
            } else {
                setCellBackground(viewHolder.formatIcon, 0);
            }

            // In landscape the second and third formats are looked up in a chain. This happens
            // even when the first lookup gave OTHER, in which case OTHER is passed on as the
            // previous format.
            if (!isPortrait) {
                final MediumFormat format2 = MediumFormat.getNextMatchingFormat(entry.formatId, format1);
                if (format2 != MediumFormat.OTHER) {
                    setCellBackground(viewHolder.formatIcon2, format2.resourceId);
                } else {
                    setCellBackground(viewHolder.formatIcon2, 0);
                }

                final MediumFormat format3 = MediumFormat.getNextMatchingFormat(entry.formatId, format2);
                if (format3 != MediumFormat.OTHER) {
                    setCellBackground(viewHolder.formatIcon3, format3.resourceId);
                } else {
                    setCellBackground(viewHolder.formatIcon3, 0);
                }
            }
        }

        // The spacer is shown only for the last row; with 10 entries only position 9 shows it. It
        // is hidden again on every other bind because rows are recycled.
        if ((viewHolder.distanceHelper != null) && (position + 1 >= getCount())) {
            // last entry
            viewHolder.distanceHelper.setVisibility(View.VISIBLE);
        } else if (viewHolder.distanceHelper != null) {
            viewHolder.distanceHelper.setVisibility(View.GONE);
        }

        return convertView;
    }

    // Caches the row's child views so findViewById runs only once per inflated row.
    static class MinimalisticViewHolder {
        protected TextView title;
        protected TextView customText;
        protected ImageView cover;
        protected View distanceHelper;
        protected ImageView formatIcon;
        protected ImageView formatIcon2;
        protected ImageView formatIcon3;
    }

}
