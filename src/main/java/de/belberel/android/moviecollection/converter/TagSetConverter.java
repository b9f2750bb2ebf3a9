/*
 * Converts tag sets to and from a '|'-separated string of tag ids. toIdString first saves any tag
 * whose id is negative through the database's TagDao, then writes the id it reads after that save.
 * fromIdString resolves each id against the tag set from CacheManager, loading all tags from the
 * DAO into it when it is empty. Both directions return null instead of an empty result.
 */
package de.belberel.android.moviecollection.converter;

import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.dao.TagDao;
import de.belberel.android.moviecollection.db.entities.Tag;

import java.util.HashSet;
import java.util.Set;

public class TagSetConverter {

    /**
     * Example: tags with ids 3 and 7 give "3|7|" in set order; an empty set gives null.
     */
    public static String toIdString(final Set<Tag> tagSet) {

        final TagDao tagDao = MCContext.getDatabase().getTagDao();

        final String result;
        final StringBuilder tagSb = new StringBuilder();
        for (final Tag tag : tagSet) {
            // unsaved tags have a negative id
            if (tag.getId() < 0) {
                tagDao.save(tag);
            }
            tagSb.append(tag.getId()).append('|');
        }
        if (tagSb.length() == 0) {
            result = null;
        } else {
            result = tagSb.toString();
        }
        return result;
    }

    public static Set<Tag> fromIdString(final String idString) {
        final Set<Tag> tagResult;
        if (!TextUtils.isEmpty(idString)) {

            final TagDao tagDaoOpenHelper = MCContext.getDatabase().getTagDao();

            // The set returned by CacheManager is filled in place when empty, so the loaded tags
            // stay in it after this call.
            final Set<Tag> tags = CacheManager.getTags();
            if (tags.isEmpty()) {
                tags.addAll(tagDaoOpenHelper.getAll());
            }

            final String[] tagIds = idString.split("\\|");
            tagResult = new HashSet<Tag>();
            // The label lets a match jump straight to the next id, so the tag scan stops at the
            // first tag with that id.
            nextId:
            for (final String tagId : tagIds) {
                try {
                    final int id = Integer.parseInt(tagId);
                    for (final Tag tag : tags) {
                        if (tag.getId() == id) {
                            tagResult.add(tag);
                            continue nextId;
                        }
                    }
                } catch (final NumberFormatException e) {
                    // An unparsable entry is logged and skipped; an id with no matching tag is
                    // skipped without a log.
                    Log.d("", "Could not parse tag id", e);
                }
            }
            // If no id resolved to a tag, the result is null, the same as for empty input.
            if (tagResult.isEmpty()) {
                return null;
            }
        } else {
            tagResult = null;
        }
        return tagResult;
    }

}
