/*
 * Passes a medium on when its extended-format bit set shares at least one bit with the configured
 * mask; media with no extended formats never pass.
 */
package de.belberel.android.moviecollection.filter;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.List;

public class ExtendedFormatFilter extends AbstractMediumFilter {

    private final int extendedFormatMask;

    public ExtendedFormatFilter(final AbstractMediumFilter abstractFilter, final int extendedFormat) {
        super(abstractFilter);
        this.extendedFormatMask = extendedFormat;
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        // Example: mask 6 and extended formats 4 give 6 & 4 = 4, which is non-zero, so the medium
        // passes.
        if (medium.getExtendedFormats() != null && (extendedFormatMask & medium.getExtendedFormats()) != 0) {
            super.filter(medium, filteredResult);
        }
    }
}
