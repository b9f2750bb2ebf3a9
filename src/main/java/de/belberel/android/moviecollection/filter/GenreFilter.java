/*
 * Passes a medium on when it has no genres, when no genre is set, or when its genre string
 * contains the configured genre as a substring, so "Action" also matches a genre string such as
 * "Action, Drama".
 */
package de.belberel.android.moviecollection.filter;

import android.text.TextUtils;

import de.belberel.android.moviecollection.db.entities.Medium;

import java.util.List;

public class GenreFilter extends AbstractMediumFilter {

    private final String genre;

    public GenreFilter(AbstractMediumFilter abstractFilter, String genre) {
        super(abstractFilter);
        this.genre = genre;
    }

    @Override
    public void filter(final Medium medium, final List<Medium> filteredResult) {
        if (!TextUtils.isEmpty(medium.getGenres()) && genre != null
                && (medium.getGenres() == null || !medium.getGenres().contains(genre))) {
            if (TextUtils.isEmpty(medium.getGenres()) && TextUtils.isEmpty(genre)) {
                super.filter(medium, filteredResult);
            }
        } else {
            super.filter(medium, filteredResult);
        }
    }
}
