/*
 * Base of a chain of medium filters: each link applies its own test, then hands the medium to the
 * next link, and the link at the end of the chain appends it to the result list.
 */
package de.belberel.android.moviecollection.filter;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.List;

public abstract class AbstractMediumFilter implements MediumFilter {

    private AbstractMediumFilter filter = null;

    public AbstractMediumFilter() {

    }

    public AbstractMediumFilter(AbstractMediumFilter abstractFilter) {
        this.filter = abstractFilter;
    }

    public void filter(final Medium medium, final List<Medium> filteredResult) {
        if (filter == null) {
            filteredResult.add(medium);
        } else {
            filter.filter(medium, filteredResult);
        }
    }
}
