/*
 * Passes a medium on by comparing the tag ids in its pipe-separated tag string with a configured
 * id set; media with no tags never pass, in either mode.
 */
package de.belberel.android.moviecollection.filter;

import android.text.TextUtils;

import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Tag;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagFilter extends AbstractMediumFilter {

    /**
     * Ids are kept as strings so they compare directly with the pieces split from the medium's tag
     * string.
     */
    private final Set<String> tagIds = new HashSet<String>();

    private final boolean invert;

    public TagFilter(final AbstractMediumFilter abstractFilter, final Set<Tag> tags, final boolean invert) {
        super(abstractFilter);
        this.invert = invert;
        for (Tag tag : tags) {
            tagIds.add(String.valueOf(tag.getId()));
        }
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        if (!TextUtils.isEmpty(medium.getTags())) {
            // The pipe is escaped because split takes a regular expression; "3|7" yields ["3",
            // "7"].
            final List<String> tags = Arrays.asList(medium.getTags().split("\\|"));
            // Inverted, the medium passes if at least one configured id is absent; with ids {"7"},
            // "3|7" fails and "3" passes.
            if (invert) {
                for (String id : tagIds) {
                    if (!tags.contains(id)) {
                        super.filter(medium, filteredResult);
                        break;
                    }
                }
            } else {
                for (String tag : tags) {
                    if (tagIds.contains(tag)) {
                        super.filter(medium, filteredResult);
                        break;
                    }
                }
            }
        }
    }
}
