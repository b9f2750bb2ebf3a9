/*
 * Passes a medium on when its lent state matches the flag: true selects media with a non-empty
 * borrower, false those whose borrower is null or empty.
 */
package de.belberel.android.moviecollection.filter;

import android.text.TextUtils;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.List;

public class LentFilter extends AbstractMediumFilter {

    private final boolean lent;

    public LentFilter(final AbstractMediumFilter abstractFilter, final boolean lent) {
        super(abstractFilter);
        this.lent = lent;
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        if (lent == !TextUtils.isEmpty(medium.getLentTo())) {
            super.filter(medium, filteredResult);
        }
    }
}
