package de.belberel.android.moviecollection.filter;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.List;

/**
 * Medium filter for formats. A medium passes if its format id shares a bit with the given mask.
 */
public class FormatFilter extends AbstractMediumFilter {

    private final int formatMask;

    public FormatFilter(final AbstractMediumFilter abstractFilter, final int formatMask) {
        super(abstractFilter);
        this.formatMask = formatMask;
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        // Mask 0b0110 passes format ids 0b0010 and 0b0100 but not 0b0001. A zero mask passes
        // nothing.
        if ((formatMask & medium.getFormatId()) != 0) {
            super.filter(medium, filteredResult);
        }
    }
}
