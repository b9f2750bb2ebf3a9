/*
 * Shows a movie's cast in a RecyclerView as character name, actor name and actor profile image.
 * setCharacters replaces the adapter's own copy of the list and refreshes, and getItemCount caps
 * what is shown at 12 rows. The image loader is optional and set separately; without one, images
 * are cleared instead of loaded. On the first bind that finds no measured height, the adapter
 * grows the parent RecyclerView's height by the measured character name line, reaching it through
 * a weak reference. A tap opens PersonDetailsActivity with the actor as the "actor" extra.
 */
package de.belberel.android.moviecollection.ui.adapter;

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
import de.belberel.android.moviecollection.activities.PersonDetailsActivity;
import de.belberel.android.moviecollection.db.entities.Character;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CharacterAdapter extends RecyclerView.Adapter<CharacterAdapter.CharacterViewHolder> {

    /**
     * The adapter's own copy, so later changes to a caller's list don't show up until
     * setCharacters runs again.
     */
    private final List<Character> characters = new ArrayList<>();
    /**
     * Profile paths are appended to the prefix for width 342.
     */
    private final String profileUrlPrefix;
    private final WeakReference<RecyclerView> recyclerViewRef;
    private ImageLoader imageLoader;
    private final DisplayImageOptions displayOptions;
    /**
     * Zero means the name line hasn't been measured yet, and the parent's height has not been
     * grown.
     */
    private int itemHeight = 0;

    public class CharacterViewHolder extends RecyclerView.ViewHolder {
        public TextView characterName;
        public TextView actorName;
        public ImageView actorImage;

        public CharacterViewHolder(final View v) {
            super(v);
            characterName = (TextView) v.findViewById(R.id.characterNameTxtView);
            actorName = (TextView) v.findViewById(R.id.actorNameTxtView);
            actorImage = (ImageView) v.findViewById(R.id.actorImageView);

            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getCondensedItalic(v.getContext()), actorName);
                FontCache.apply(FontCache.getCondensedLight(v.getContext()), characterName);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The adapter position is -1 while a layout is pending, and the bounds check
                    // drops taps in that state.
                    int pos = getAdapterPosition();
                    if (pos < 0 || pos >= characters.size()) {
                        return;
                    }
                    Character c = characters.get(pos);
                    final Intent detailsIntent = new Intent(v.getContext(), PersonDetailsActivity.class);
                    detailsIntent.putExtra("actor", c.getActor());
                    v.getContext().startActivity(detailsIntent);
                }
            });
        }
    }

    public CharacterAdapter(final DisplayImageOptions displayOptions, final RecyclerView parent) {
        this.displayOptions = displayOptions;
        this.profileUrlPrefix = MCContext.getMediaRepository().getPosterUrlForWidth(342);
        this.recyclerViewRef = new WeakReference<>(parent);
    }

    @Override
    public CharacterAdapter.CharacterViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_character, parent, false);
        return new CharacterViewHolder(v);
    }

    public void setImageLoader(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBindViewHolder(final CharacterViewHolder holder, final int position) {
        if (position > characters.size()) {
            return;
        }
        final Character c = characters.get(position);
        // Empty values are set to "" explicitly, so a recycled holder doesn't keep the previous
        // row's names.
        if (!TextUtils.isEmpty(c.getCharacter())) {
            holder.characterName.setText(c.getCharacter());
        } else {
            holder.characterName.setText("");
        }
        if (c.getActor() != null && !TextUtils.isEmpty(c.getActor().getName())) {
            holder.actorName.setText(c.getActor().getName());
        } else {
            holder.actorName.setText("");
        }

        // With a loader and an actor, the profile URL is loaded, or a placeholder is shown when
        // there is no profile path; otherwise any pending load for this view is cancelled so a
        // late result can't land in a reused row, and the image is cleared.
        if (imageLoader != null && c.getActor() != null) {
            if (!TextUtils.isEmpty(c.getActor().getProfilePath())) {
                imageLoader.displayImage(profileUrlPrefix + c.getActor().getProfilePath(), holder.actorImage, displayOptions, null);
            } else {
                holder.actorImage.setImageDrawable(holder.actorImage.getContext().getResources().getDrawable(R.drawable.cover_no_image_w342));
            }
        } else {
            if (imageLoader != null) {
                imageLoader.cancelDisplayTask(holder.actorImage);
            }
            holder.actorImage.setImageDrawable(null);
        }
        // grow the list once by the height of the character name line
        if (itemHeight <= 0) {
            final ViewGroup.LayoutParams layoutParms = recyclerViewRef.get().getLayoutParams();
            holder.characterName.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemHeight = holder.characterName.getMeasuredHeight();
            // The measured line is added to the parent's current height; the add is skipped from
            // then on only if the measured height was above 0, otherwise the next bind adds again.
            layoutParms.height += itemHeight;
            recyclerViewRef.get().setLayoutParams(layoutParms);
        }
    }

    /**
     * Requires a non-null list; passing the same list that getItemCount already caps is fine,
     * since only the first 12 are shown.
     */
    public void setCharacters(final List<Character> chars) {
        characters.clear();
        characters.addAll(chars);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // At most 12 rows show, so 30 characters give 12 rows, while taps still check against the
        // full list size.
        return Math.min(characters.size(), 12);
    }

}
