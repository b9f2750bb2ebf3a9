/*
 * Shows a person's credits in a RecyclerView as title and poster, at most 12 rows from the list
 * set through setMedia. The image loader is optional and set separately; without one the poster
 * view is left as it is. Tapping a movie opens ShowPublicMovieDetailsActivity with the movie and a
 * request to ask for a destination. Tapping a series shows an alert message on the activity. The
 * RecyclerView and the activity are held only through weak references.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.ShowPublicMovieDetailsActivity;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.CreditViewHolder> {

    /**
     * The adapter's own copy, filled by setMedia.
     */
    private final List<Medium> media = new ArrayList<>();
    private final String posterUrlPrefix;
    private final WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Needed only to show the alert message for series taps.
     */
    private final WeakReference<Activity> activityRef;
    private ImageLoader imageLoader;
    private final DisplayImageOptions displayOptions;

    public class CreditViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView posterView;

        public CreditViewHolder(final View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.textView);
            posterView = (ImageView) v.findViewById(R.id.imageView);

            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getCondensedItalic(v.getContext()), titleView);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The adapter position is -1 while a layout is pending, and the bounds check
                    // drops taps in that state.
                    int pos = getAdapterPosition();
                    if (pos < 0 || pos >= media.size()) {
                        return;
                    }
                    Medium m = media.get(pos);
                    // Only Movie and Series taps do anything; any other Medium is ignored.
                    if (m instanceof Movie) {
                        final Intent detailsIntent = new Intent(v.getContext(), ShowPublicMovieDetailsActivity.class);
                        // Casting to Serializable selects the putExtra overload that serializes
                        // the movie into the intent.
                        detailsIntent.putExtra("show_movie", (Serializable) Movie.class.cast(m));
                        detailsIntent.putExtra("ask_for_destination", Boolean.TRUE);
                        v.getContext().startActivity(detailsIntent);
                    } else if (m instanceof Series) {
                        de.keyboardsurfer.android.widget.crouton.Crouton.showText(activityRef.get(), "Not implemented yet for TV Shows",
                            de.keyboardsurfer.android.widget.crouton.Style.ALERT);
                    }
                }
            });
        }
    }

    public CreditsAdapter(final DisplayImageOptions displayOptions, final RecyclerView parent, final Activity act) {
        this.displayOptions = displayOptions;
        this.posterUrlPrefix = MCContext.getMediaRepository().getPosterUrlForWidth(342);
        this.recyclerViewRef = new WeakReference<>(parent);
        activityRef = new WeakReference<>(act);
    }

    @Override
    public CreditsAdapter.CreditViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_credits, parent, false);
        return new CreditViewHolder(v);
    }

    public void setImageLoader(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBindViewHolder(final CreditViewHolder holder, final int position) {
        if (position > media.size()) {
            return;
        }
        final Medium m = media.get(position);
        // A null or empty title sets null text, clearing any title left in a reused holder.
        if (!TextUtils.isEmpty(m.getTitle())) {
            holder.titleView.setText(m.getTitle());
        } else {
            holder.titleView.setText(null);
        }

        // A missing poster path shows the no-image placeholder.
        if (imageLoader != null) {
            if (!TextUtils.isEmpty(m.getPosterPath())) {
                imageLoader.displayImage(posterUrlPrefix + m.getPosterPath(), holder.posterView, displayOptions, null);
            } else {
                holder.posterView.setImageDrawable(holder.posterView.getContext().getResources().getDrawable(R.drawable.cover_no_image_w342));
            }
        }
    }

    /**
     * Requires a non-null list; the contents are copied and the view is refreshed.
     */
    public void setMedia(final List<Medium> medium) {
        media.clear();
        media.addAll(medium);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // At most 12 rows show, however many media are set.
        return Math.min(media.size(), 12);
    }

}
