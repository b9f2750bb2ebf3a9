/*
 * Pairs each placeholder token with a regex that escapes its braces, since regex methods such as
 * replaceAll reject a bare "{" as illegal repetition.
 */
package de.belberel.android.moviecollection.db.entities;

public enum MediumPlaceholder {
    RUNTIME("{RUNTIME}", "\\{RUNTIME\\}"),
    NOTES("{NOTES}", "\\{NOTES\\}"),
    YEAR("{YEAR}", "\\{YEAR\\}"),
    RATING("{RATING}", "\\{RATING\\}"),
    DIRECTOR("{DIRECTOR}", "\\{DIRECTOR\\}"),
    LOCATION("{LOCATION}", "\\{LOCATION\\}");

    public final String placeholder;
    public final String pattern;

    MediumPlaceholder(String placeholder, String pattern) {
        this.placeholder = placeholder;
        this.pattern = pattern;
    }

}
