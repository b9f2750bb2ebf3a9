/*
 * Renders a movie's tags as a vertical list of clickable TextViews inside a LinearLayout. bind
 * decodes the tag string with TagSetConverter, clears the container and adds one view per tag
 * through addTagView. Tapping a tag applies a tag filter to the shared CurrentMediumList, hands
 * RESULT_OK back to the caller and closes the activity. The activity is reached through a weak
 * reference.
 */
package de.belberel.android.moviecollection.activities.detail;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.converter.TagSetConverter;
import de.belberel.android.moviecollection.db.entities.Tag;
import de.belberel.android.moviecollection.filter.FilterBuilder;
import de.belberel.android.moviecollection.ui.animation.AnimationFactory;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.ui.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.Set;

public class TagListBinder {

    private final LinearLayout tagContainer;

    private final String emptyTagValue = null;

    private final WeakReference<Activity> activityRef;

    public TagListBinder(LinearLayout tagContainer, Activity activity) {
        this.tagContainer = tagContainer;
        this.activityRef = new WeakReference<Activity>(activity);
    }

    private void addTagView(final Tag tag) {
        // Each tag gets its own view, inflated from item_tag with no parent. Its layout params are
        // therefore set by hand below: full width, wrap height and a 4 dp top margin that spaces
        // the rows.
        TextView tagView = (TextView) (activityRef.get()).getLayoutInflater().inflate(R.layout.item_tag, null);

        if (AppSettings.useRobotoFont) {
            FontCache.apply(FontCache.getCondensedRegular(activityRef.get()), tagView);
        }
        tagView.setText(tag.getName());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DisplayUtils.dpToPx(4, activityRef.get()), 0, 0);
        tagView.setLayoutParams(params);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                Activity activity = activityRef.get();
                // The filter is applied before the result is set and the activity finishes, so the
                // result goes back with the filter already in place.
                CurrentMediumList.getInstance().applyFilter(FilterBuilder.builder().byTag(tag));
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        });
        tagContainer.addView(tagView);

    }

    public void bind(String tagString, AnimationFactory animFactory) {
        if (tagContainer != null) {
            if (!TextUtils.isEmpty(tagString)) {
                if (!tagString.equals(emptyTagValue)) {
                    tagContainer.setVisibility(View.VISIBLE);
                    // Clearing first keeps a repeated bind from stacking duplicate rows. If
                    // decoding returns null, the container stays visible but empty.
                    tagContainer.removeAllViews();
                    Set<Tag> tags = TagSetConverter.fromIdString(tagString);
                    if (tags != null) {
                        for (Tag tag : tags) {
                            addTagView(tag);
                        }
                    }
                }
            } else {
                tagContainer.setVisibility(View.GONE);
            }
        }

    }
}
