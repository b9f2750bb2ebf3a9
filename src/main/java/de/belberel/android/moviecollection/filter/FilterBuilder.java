/*
 * Builds a filter chain by wrapping each new criterion around the chain built so far, so the
 * newest criterion is tested first and a medium must pass every one. It also keeps a short label
 * returned by toString: the criterion's name when it is the only one, or "*" once criteria are
 * combined or have no single name.
 */
package de.belberel.android.moviecollection.filter;

import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Tag;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterBuilder implements MediumFilter {

    /**
     * Outermost link of the chain; null means no criteria, in which case filter accepts every
     * medium.
     */
    private AbstractMediumFilter filter = null;

    private String description = "";

    private FilterBuilder(final AbstractMediumFilter abstractFilter) {
        this.filter = abstractFilter;
    }

    public static FilterBuilder builder() {
        return new FilterBuilder(null);
    }

    /**
     * Only a first criterion with exactly one bit set is labelled by its format name; a multi-bit
     * mask or a later criterion gives "*".
     */
    public FilterBuilder byFormat(final int formatMask) {
        if (filter == null) {
            int bits = Integer.bitCount(formatMask);
            if (bits == 1) {
                MediumFormat format = MediumFormat.getNextMatchingFormat(formatMask, null);
                this.description = format.name;
            } else {
                this.description = "*";
            }
        } else {
            this.description = "*";
        }
        filter = new FormatFilter(filter, formatMask);
        return this;
    }

    public FilterBuilder byTag(final Tag tag) {
        Set<Tag> tags = new HashSet<Tag>();
        tags.add(tag);
        // Wraps the tag in a one-element, non-inverted set, so media carrying that tag pass.
        this.description = filter == null ? tag.getName() : "*";
        filter = new TagFilter(filter, tags, false);
        return this;
    }

    public FilterBuilder byGenre(String genre) {
        this.description = filter == null ? genre : "*";
        filter = new GenreFilter(filter, genre);
        return this;
    }

    public FilterBuilder byLent(final boolean isLent) {
        this.description = "*";
        filter = new LentFilter(filter, isLent);
        return this;
    }

    public FilterBuilder byAnyOf(final AbstractMediumFilter... subFilters) {
        this.description = "*";
        filter = new AnyOfFilter(filter, subFilters);
        return this;
    }

    public void filter(Medium medium, List<Medium> filteredResult) {
        if (filter != null) {
            filter.filter(medium, filteredResult);
        } else {
            filteredResult.add(medium);
        }
    }

    public boolean isEmpty() {
        return filter == null;
    }

    /**
     * Example: builder().byGenre("Drama").with3D() is labelled "*" and tests 3D first, then the
     * genre.
     */
    public FilterBuilder with3D() {
        this.description = filter == null ? "3D" : "*";
        filter = new ThreeDFilter(filter);
        return this;
    }

    public FilterBuilder byExtendedFormat(int extendedFormat) {
        this.description = "*";
        filter = new ExtendedFormatFilter(filter, extendedFormat);
        return this;
    }

    /**
     * Unlike the other methods, this sets the label to the search text even when other criteria
     * are already present; toString then renders a null text as "null".
     */
    public FilterBuilder byPattern(String filterText) {
        this.description = filterText;
        filter = new TitlePatternFilter(filter, filterText);
        return this;
    }

    public FilterBuilder bySeen(boolean b) {
        this.description = "*";
        filter = new SeenFilter(filter, b);
        return this;
    }

    public FilterBuilder byHd() {
        this.description = filter == null ? "HD" : "*";
        filter = new HdFilter(filter);
        return this;
    }

    @Override
    public String toString() {
        return "" + description;
    }

}
