/*
 * Passes a medium on when its format is any of three HD disc formats or, failing that, when its
 * extended formats carry any high-resolution flag.
 */
package de.belberel.android.moviecollection.filter;

import de.belberel.android.moviecollection.db.entities.ExtendedFormat;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.MediumFormat;

import java.util.List;

public class HdFilter extends AbstractMediumFilter {

    /**
     * Format ids are combined as bit flags, so one AND against the medium's format id tests
     * membership in all three at once.
     */
    private static final int HD_FORMAT_MASK = MediumFormat.BLU_RAY.id | MediumFormat.BLU_RAY_3D.id | MediumFormat.HD_DVD.id;

    private static final int HD_EXTENDED_MASK = ExtendedFormat.RES_HD.id | ExtendedFormat.RES_UHD.id | ExtendedFormat.RES_4K.id | ExtendedFormat.RES_8K.id;

    public HdFilter(final AbstractMediumFilter abstractFilter) {
        super(abstractFilter);
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        if ((HD_FORMAT_MASK & medium.getFormatId()) != 0
                || medium.getExtendedFormats() != null && (HD_EXTENDED_MASK & medium.getExtendedFormats()) != 0) {
            super.filter(medium, filteredResult);
        }
    }
}
