/*
 * Passes a medium on when its seen state matches the flag: true keeps media with a last-seen
 * value, false those whose last-seen value is null.
 */
package de.belberel.android.moviecollection.filter;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.List;

public class SeenFilter extends AbstractMediumFilter {

    private final boolean seen;

    public SeenFilter(final AbstractMediumFilter abstractFilter, final boolean seen) {
        super(abstractFilter);
        this.seen = seen;
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        if (seen == (medium.getLastSeen() != null)) {
            super.filter(medium, filteredResult);
        }
    }
}
