/*
 * Passes a medium on down its own chain when at least one of several sub-filter chains accepts it,
 * which gives an OR inside an otherwise AND-ed chain.
 */
package de.belberel.android.moviecollection.filter;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.ArrayList;
import java.util.List;

public class AnyOfFilter extends AbstractMediumFilter {

    private final AbstractMediumFilter[] filters;

    public AnyOfFilter(final AbstractMediumFilter abstractFilter, final AbstractMediumFilter... subFilters) {
        super(abstractFilter);
        this.filters = subFilters;
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        // With no sub-filters the medium is never passed on; each sub-filter writes into a scratch
        // list, and the first non-empty result stops the search.
        if (filters != null && filters.length > 0) {
            List<Medium> temp = new ArrayList<Medium>(1);
            for (int i = 0; i < filters.length; i++) {
                AbstractMediumFilter f = filters[i];
                f.filter(medium, temp);
                if (!temp.isEmpty()) {
                    super.filter(medium, filteredResult);
                    break;
                }
            }
        }
    }
}
