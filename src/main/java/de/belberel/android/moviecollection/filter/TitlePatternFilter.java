/*
 * Passes a medium on when the medium's own matches method accepts the configured pattern; how
 * titles are compared is decided entirely by that method.
 */
package de.belberel.android.moviecollection.filter;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.List;

public class TitlePatternFilter extends AbstractMediumFilter {

    private final String pattern;

    public TitlePatternFilter(final AbstractMediumFilter abstractFilter, final String pattern) {
        super(abstractFilter);
        this.pattern = pattern;
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        if (medium.matches(pattern)) {
            super.filter(medium, filteredResult);
        }
    }
}
