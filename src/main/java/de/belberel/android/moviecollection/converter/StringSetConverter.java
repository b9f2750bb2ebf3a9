/*
 * Packs a set of image file paths into one storage string and unpacks such a string into a set of
 * path strings. A set of exactly one is stored as the bare path. Any other size, empty included,
 * is stored as the "array:" prefix followed by each path and a '|'. fromStorageString tells the
 * two forms apart by that prefix, so a stored single path reads back as a one-element set.
 */
package de.belberel.android.moviecollection.converter;

import android.text.TextUtils;

import de.belberel.android.moviecollection.net.tmdb.model.ImageInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class StringSetConverter {

    /**
     * Marks the multi-entry form; a stored value without this prefix is read as one whole path.
     */
    private static final String IMAGE_PREFIX = "array:";

    public static String toStorageString(final Set<ImageInfo> imageInfo) {
        final String result;
        // Example: paths a and b give "array:a|b|" in the set's iteration order, only a gives "a",
        // and an empty set gives "array:".
        if (imageInfo.size() == 1) {
            result = imageInfo.iterator().next().getFilePath();
        } else {
            final Iterator<ImageInfo> iter = imageInfo.iterator();
            final StringBuilder sBuilder = new StringBuilder(IMAGE_PREFIX);
            while (iter.hasNext()) {
                sBuilder.append(iter.next().getFilePath()).append('|');
            }
            result = sBuilder.toString();
        }
        return result;
    }

    /**
     * Null or empty input returns null; a stored empty set returns an empty set. The trailing '|'
     * adds no empty entry because split drops trailing empty strings. Duplicate paths collapse into
     * one.
     */
    public static Set<String> fromStorageString(final String multipleEntryString) {
        final Set<String> results;
        if (!TextUtils.isEmpty(multipleEntryString)) {

            if (multipleEntryString.startsWith(IMAGE_PREFIX)) {
                final String rawValue = multipleEntryString.substring(IMAGE_PREFIX.length());
                final String[] rawImages = rawValue.split("\\|");
                // For "array:" alone, split would return one empty string; the isEmpty check
                // returns an empty set instead.
                results = rawValue.isEmpty() ? new HashSet<String>() : new HashSet<String>(Arrays.asList(rawImages));
            } else {
                results = new HashSet<String>(1);
                results.add(multipleEntryString);
            }
        } else {
            results = null;
        }
        return results;
    }

}
