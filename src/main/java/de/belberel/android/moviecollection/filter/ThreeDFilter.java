/*
 * Passes a medium on only when its format id shares a bit with the combined mask of the Blu-ray 3D
 * and HDD 3D formats; extended formats are not consulted.
 */
package de.belberel.android.moviecollection.filter;

import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.MediumFormat;

import java.util.List;

public class ThreeDFilter extends AbstractMediumFilter {

    private static final int THREE_D_FORMAT_MASK = MediumFormat.BLU_RAY_3D.id | MediumFormat.HDD_3D.id;

    public ThreeDFilter(final AbstractMediumFilter abstractFilter) {
        super(abstractFilter);
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        if ((THREE_D_FORMAT_MASK & medium.getFormatId()) != 0) {
            super.filter(medium, filteredResult);
        }
    }
}
