/*
 * Turns a user's theme choices into Android style resource IDs and answers questions about a given
 * style ID. getThemeStyle reduces an accent color to an offset from 0 to 19, adds 1000 for light
 * and 100 for cards, and looks the sum up in styleByIndex. The classification checks test
 * membership in the three static collections, which the static blocks fill once when the class is
 * initialized and which every caller then shares. getActionBarColor reads a color from the theme
 * of the passed context, while getActionBarDrawable reads the style held in AppSettings.themeId
 * instead. Every member is static.
 */
package de.belberel.android.moviecollection.util;

import android.content.Context;
import android.content.res.TypedArray;

import de.belberel.android.moviecollection.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members; the collections are public and mutable, so any change made through
 * them is seen by every later lookup and check in this class.
 */
public final class ThemeStyles {

    /**
     * Style IDs counted as card themes: 20 dark card variants followed by 22 light ones. The light
     * ones include two toolbar variants that have no entry in styleByIndex.
     */
    public static final List<Integer> cardStyles = new ArrayList<Integer>();
    /**
     * Holds just the 40 dark styles, 20 plain and 20 card; isLightStyle treats any ID outside this
     * list as light.
     */
    public static final List<Integer> allStyles = new ArrayList<Integer>();
    /**
     * Keys encode the choice as a base plus an accent offset: 0 for dark, 100 for dark cards, 1000
     * for light and 1100 for light cards, each plus 0 to 19, giving 80 entries. For example, 1106
     * is light cards with the blue offset 6.
     */
    public static final Map<Integer, Integer> styleByIndex = new HashMap<Integer, Integer>();

    static {
        // Filled during class initialization, before any static method can run; the JVM runs the
        // static blocks in source order.
        cardStyles.add(R.style.AppThemeDarkCards);
        cardStyles.add(R.style.AppThemeDarkCardsRed);
        cardStyles.add(R.style.AppThemeDarkCardsPink);
        cardStyles.add(R.style.AppThemeDarkCardsPurple);
        cardStyles.add(R.style.AppThemeDarkCardsDeepPurple);
        cardStyles.add(R.style.AppThemeDarkCardsIndigo);
        cardStyles.add(R.style.AppThemeDarkCardsBlue);
        cardStyles.add(R.style.AppThemeDarkCardsLightBlue);
        cardStyles.add(R.style.AppThemeDarkCardsCyan);
        cardStyles.add(R.style.AppThemeDarkCardsTeal);
        cardStyles.add(R.style.AppThemeDarkCardsGreen);
        cardStyles.add(R.style.AppThemeDarkCardsLightGreen);
        cardStyles.add(R.style.AppThemeDarkCardsLime);
        cardStyles.add(R.style.AppThemeDarkCardsYellow);
        cardStyles.add(R.style.AppThemeDarkCardsAmber);
        cardStyles.add(R.style.AppThemeDarkCardsOrange);
        cardStyles.add(R.style.AppThemeDarkCardsDeepOrange);
        cardStyles.add(R.style.AppThemeDarkCardsBrown);
        cardStyles.add(R.style.AppThemeDarkCardsGrey);
        cardStyles.add(R.style.AppThemeDarkCardsBlueGrey);

        cardStyles.add(R.style.AppThemeLightCards);
        cardStyles.add(R.style.AppThemeLightCardsToolbarLight);
        cardStyles.add(R.style.AppThemeLightCardsToolbarDark);
        cardStyles.add(R.style.AppThemeLightCardsRed);
        cardStyles.add(R.style.AppThemeLightCardsPink);
        cardStyles.add(R.style.AppThemeLightCardsPurple);
        cardStyles.add(R.style.AppThemeLightCardsDeepPurple);
        cardStyles.add(R.style.AppThemeLightCardsIndigo);
        cardStyles.add(R.style.AppThemeLightCardsBlue);
        cardStyles.add(R.style.AppThemeLightCardsLightBlue);
        cardStyles.add(R.style.AppThemeLightCardsCyan);
        cardStyles.add(R.style.AppThemeLightCardsTeal);
        cardStyles.add(R.style.AppThemeLightCardsGreen);
        cardStyles.add(R.style.AppThemeLightCardsLightGreen);
        cardStyles.add(R.style.AppThemeLightCardsLime);
        cardStyles.add(R.style.AppThemeLightCardsYellow);
        cardStyles.add(R.style.AppThemeLightCardsAmber);
        cardStyles.add(R.style.AppThemeLightCardsOrange);
        cardStyles.add(R.style.AppThemeLightCardsDeepOrange);
        cardStyles.add(R.style.AppThemeLightCardsBrown);
        cardStyles.add(R.style.AppThemeLightCardsGrey);
        cardStyles.add(R.style.AppThemeLightCardsBlueGrey);
    }

    static {
        allStyles.add(R.style.AppThemeDark);
        allStyles.add(R.style.AppThemeDarkRed);
        allStyles.add(R.style.AppThemeDarkPink);
        allStyles.add(R.style.AppThemeDarkPurple);
        allStyles.add(R.style.AppThemeDarkDeepPurple);
        allStyles.add(R.style.AppThemeDarkIndigo);
        allStyles.add(R.style.AppThemeDarkBlue);
        allStyles.add(R.style.AppThemeDarkLightBlue);
        allStyles.add(R.style.AppThemeDarkCyan);
        allStyles.add(R.style.AppThemeDarkTeal);
        allStyles.add(R.style.AppThemeDarkGreen);
        allStyles.add(R.style.AppThemeDarkLightGreen);
        allStyles.add(R.style.AppThemeDarkLime);
        allStyles.add(R.style.AppThemeDarkYellow);
        allStyles.add(R.style.AppThemeDarkAmber);
        allStyles.add(R.style.AppThemeDarkOrange);
        allStyles.add(R.style.AppThemeDarkDeepOrange);
        allStyles.add(R.style.AppThemeDarkBrown);
        allStyles.add(R.style.AppThemeDarkGrey);
        allStyles.add(R.style.AppThemeDarkBlueGrey);

        allStyles.add(R.style.AppThemeDarkCards);
        allStyles.add(R.style.AppThemeDarkCardsRed);
        allStyles.add(R.style.AppThemeDarkCardsPink);
        allStyles.add(R.style.AppThemeDarkCardsPurple);
        allStyles.add(R.style.AppThemeDarkCardsDeepPurple);
        allStyles.add(R.style.AppThemeDarkCardsIndigo);
        allStyles.add(R.style.AppThemeDarkCardsBlue);
        allStyles.add(R.style.AppThemeDarkCardsLightBlue);
        allStyles.add(R.style.AppThemeDarkCardsCyan);
        allStyles.add(R.style.AppThemeDarkCardsTeal);
        allStyles.add(R.style.AppThemeDarkCardsGreen);
        allStyles.add(R.style.AppThemeDarkCardsLightGreen);
        allStyles.add(R.style.AppThemeDarkCardsLime);
        allStyles.add(R.style.AppThemeDarkCardsYellow);
        allStyles.add(R.style.AppThemeDarkCardsAmber);
        allStyles.add(R.style.AppThemeDarkCardsOrange);
        allStyles.add(R.style.AppThemeDarkCardsDeepOrange);
        allStyles.add(R.style.AppThemeDarkCardsBrown);
        allStyles.add(R.style.AppThemeDarkCardsGrey);
        allStyles.add(R.style.AppThemeDarkCardsBlueGrey);
    }

    static {
        // Offsets 0 to 19 follow the order of the accent branches in getThemeStyle, so a change on
        // one side must be mirrored on the other and in each of the four blocks here.
        styleByIndex.put(0, R.style.AppThemeDark);
        styleByIndex.put(1, R.style.AppThemeDarkRed);
        styleByIndex.put(2, R.style.AppThemeDarkPink);
        styleByIndex.put(3, R.style.AppThemeDarkPurple);
        styleByIndex.put(4, R.style.AppThemeDarkDeepPurple);
        styleByIndex.put(5, R.style.AppThemeDarkIndigo);
        styleByIndex.put(6, R.style.AppThemeDarkBlue);
        styleByIndex.put(7, R.style.AppThemeDarkLightBlue);
        styleByIndex.put(8, R.style.AppThemeDarkCyan);
        styleByIndex.put(9, R.style.AppThemeDarkTeal);
        styleByIndex.put(10, R.style.AppThemeDarkGreen);
        styleByIndex.put(11, R.style.AppThemeDarkLightGreen);
        styleByIndex.put(12, R.style.AppThemeDarkLime);
        styleByIndex.put(13, R.style.AppThemeDarkYellow);
        styleByIndex.put(14, R.style.AppThemeDarkAmber);
        styleByIndex.put(15, R.style.AppThemeDarkOrange);
        styleByIndex.put(16, R.style.AppThemeDarkDeepOrange);
        styleByIndex.put(17, R.style.AppThemeDarkBrown);
        styleByIndex.put(18, R.style.AppThemeDarkGrey);
        styleByIndex.put(19, R.style.AppThemeDarkBlueGrey);

        // The same 20 offsets with 100 added for the card variants.
        styleByIndex.put(100, R.style.AppThemeDarkCards);
        styleByIndex.put(101, R.style.AppThemeDarkCardsRed);
        styleByIndex.put(102, R.style.AppThemeDarkCardsPink);
        styleByIndex.put(103, R.style.AppThemeDarkCardsPurple);
        styleByIndex.put(104, R.style.AppThemeDarkCardsDeepPurple);
        styleByIndex.put(105, R.style.AppThemeDarkCardsIndigo);
        styleByIndex.put(106, R.style.AppThemeDarkCardsBlue);
        styleByIndex.put(107, R.style.AppThemeDarkCardsLightBlue);
        styleByIndex.put(108, R.style.AppThemeDarkCardsCyan);
        styleByIndex.put(109, R.style.AppThemeDarkCardsTeal);
        styleByIndex.put(110, R.style.AppThemeDarkCardsGreen);
        styleByIndex.put(111, R.style.AppThemeDarkCardsLightGreen);
        styleByIndex.put(112, R.style.AppThemeDarkCardsLime);
        styleByIndex.put(113, R.style.AppThemeDarkCardsYellow);
        styleByIndex.put(114, R.style.AppThemeDarkCardsAmber);
        styleByIndex.put(115, R.style.AppThemeDarkCardsOrange);
        styleByIndex.put(116, R.style.AppThemeDarkCardsDeepOrange);
        styleByIndex.put(117, R.style.AppThemeDarkCardsBrown);
        styleByIndex.put(118, R.style.AppThemeDarkCardsGrey);
        styleByIndex.put(119, R.style.AppThemeDarkCardsBlueGrey);

        // The same 20 offsets with 1000 added for the light variants; the light cards block below
        // adds both 1000 and 100.
        styleByIndex.put(1000, R.style.AppThemeLight);
        styleByIndex.put(1001, R.style.AppThemeLightRed);
        styleByIndex.put(1002, R.style.AppThemeLightPink);
        styleByIndex.put(1003, R.style.AppThemeLightPurple);
        styleByIndex.put(1004, R.style.AppThemeLightDeepPurple);
        styleByIndex.put(1005, R.style.AppThemeLightIndigo);
        styleByIndex.put(1006, R.style.AppThemeLightBlue);
        styleByIndex.put(1007, R.style.AppThemeLightLightBlue);
        styleByIndex.put(1008, R.style.AppThemeLightCyan);
        styleByIndex.put(1009, R.style.AppThemeLightTeal);
        styleByIndex.put(1010, R.style.AppThemeLightGreen);
        styleByIndex.put(1011, R.style.AppThemeLightLightGreen);
        styleByIndex.put(1012, R.style.AppThemeLightLime);
        styleByIndex.put(1013, R.style.AppThemeLightYellow);
        styleByIndex.put(1014, R.style.AppThemeLightAmber);
        styleByIndex.put(1015, R.style.AppThemeLightOrange);
        styleByIndex.put(1016, R.style.AppThemeLightDeepOrange);
        styleByIndex.put(1017, R.style.AppThemeLightBrown);
        styleByIndex.put(1018, R.style.AppThemeLightGrey);
        styleByIndex.put(1019, R.style.AppThemeLightBlueGrey);

        styleByIndex.put(1100, R.style.AppThemeLightCards);
        styleByIndex.put(1101, R.style.AppThemeLightCardsRed);
        styleByIndex.put(1102, R.style.AppThemeLightCardsPink);
        styleByIndex.put(1103, R.style.AppThemeLightCardsPurple);
        styleByIndex.put(1104, R.style.AppThemeLightCardsDeepPurple);
        styleByIndex.put(1105, R.style.AppThemeLightCardsIndigo);
        styleByIndex.put(1106, R.style.AppThemeLightCardsBlue);
        styleByIndex.put(1107, R.style.AppThemeLightCardsLightBlue);
        styleByIndex.put(1108, R.style.AppThemeLightCardsCyan);
        styleByIndex.put(1109, R.style.AppThemeLightCardsTeal);
        styleByIndex.put(1110, R.style.AppThemeLightCardsGreen);
        styleByIndex.put(1111, R.style.AppThemeLightCardsLightGreen);
        styleByIndex.put(1112, R.style.AppThemeLightCardsLime);
        styleByIndex.put(1113, R.style.AppThemeLightCardsYellow);
        styleByIndex.put(1114, R.style.AppThemeLightCardsAmber);
        styleByIndex.put(1115, R.style.AppThemeLightCardsOrange);
        styleByIndex.put(1116, R.style.AppThemeLightCardsDeepOrange);
        styleByIndex.put(1117, R.style.AppThemeLightCardsBrown);
        styleByIndex.put(1118, R.style.AppThemeLightCardsGrey);
        styleByIndex.put(1119, R.style.AppThemeLightCardsBlueGrey);
    }

    /**
     * Returns the color the context's current theme assigns to appBarBackground, falling back to
     * the actionbar_background color resource when the theme leaves the attribute unset. The
     * theme-less getColor(int) overload is deprecated, which the annotation silences.
     */
    @SuppressWarnings("deprecation")
    public static int getActionBarColor(Context context) {
        // A one-element attribute array, so the requested value sits at index 0 of the TypedArray.
        final int[] abColor = { R.attr.appBarBackground };
        final TypedArray taActionBarBackground = context.getTheme().obtainStyledAttributes(abColor);
        try {
            final int actionbarColor = taActionBarBackground.getColor(0, context.getResources().getColor(
                    R.color.actionbar_background));
            return actionbarColor;
        } finally {
            // Runs in finally so the TypedArray is recycled even when getColor throws. The color
            // was already copied into an int, so the returned value is unaffected.
            taActionBarBackground.recycle();
        }
    }

    /**
     * Maps the three settings to a style ID. Example: light true, cards true and an accent equal
     * to blue_500 give 6 + 1000 + 100 = 1106, which returns AppThemeLightCardsBlue. An accent of
     * 0, or a color matching no branch, keeps offset 0 and yields the uncolored theme, for example
     * AppThemeLight for light without cards.
     */
    public static int getThemeStyle(Context context, boolean light, boolean cards, int accentColor) {
        int actual = 0;
        // Zero skips all comparisons. Colors are compared as exact ARGB ints, so the caller must
        // pass a value resolved from one of these resources. If two resources resolve to the same
        // value, the earlier branch wins. Each branch resolves its resource anew, so a late match
        // costs up to 19 lookups.
        if (accentColor != 0) {
            if (accentColor == context.getResources().getColor(R.color.red_500)) {
                actual = 1;
            } else if (accentColor == context.getResources().getColor(R.color.pink_500)) {
                actual = 2;
            } else if (accentColor == context.getResources().getColor(R.color.purple_500)) {
                actual = 3;
            } else if (accentColor == context.getResources().getColor(R.color.deep_purple_500)) {
                actual = 4;
            } else if (accentColor == context.getResources().getColor(R.color.indigo_500)) {
                actual = 5;
            } else if (accentColor == context.getResources().getColor(R.color.blue_500)) {
                actual = 6;
            } else if (accentColor == context.getResources().getColor(R.color.light_blue_500)) {
                actual = 7;
            } else if (accentColor == context.getResources().getColor(R.color.cyan_500)) {
                actual = 8;
            } else if (accentColor == context.getResources().getColor(R.color.teal_500)) {
                actual = 9;
            } else if (accentColor == context.getResources().getColor(R.color.green_600)) {
                actual = 10;
            } else if (accentColor == context.getResources().getColor(R.color.light_green_500)) {
                actual = 11;
            } else if (accentColor == context.getResources().getColor(R.color.lime_500)) {
                actual = 12;
            } else if (accentColor == context.getResources().getColor(R.color.yellow_500)) {
                actual = 13;
            } else if (accentColor == context.getResources().getColor(R.color.Amber_500)) {
                actual = 14;
            } else if (accentColor == context.getResources().getColor(R.color.orange_500)) {
                actual = 15;
            } else if (accentColor == context.getResources().getColor(R.color.deep_orange_500)) {
                actual = 16;
            } else if (accentColor == context.getResources().getColor(R.color.brown_500)) {
                actual = 17;
            } else if (accentColor == context.getResources().getColor(R.color.grey_500)) {
                actual = 18;
            } else if (accentColor == context.getResources().getColor(R.color.blue_grey_500)) {
                actual = 19;
            }
        }
        // The two flags add independent amounts, so the four combinations land in separate ranges
        // of 20 keys that never overlap.
        if (light)
            actual += 1000;
        if (cards)
            actual += 100;
        // With the entries put above, every reachable key (0 to 19 plus 0, 100, 1000 or 1100) is
        // present. The default below is therefore returned only if styleByIndex has been altered
        // at runtime.
        if (styleByIndex.containsKey(actual)) {
            return styleByIndex.get(actual);
        }
        return R.style.AppThemeDarkCards;
    }

    /**
     * Picks the action bar drawable from AppSettings.themeId rather than from a context. Only the
     * four uncolored base themes match; any colored variant or unknown ID returns null, hence the
     * boxed Integer return type. A caller unboxing that null to int would throw
     * NullPointerException.
     */
    public static Integer getActionBarDrawable() {
        // Switch case labels must be constant expressions, so this compiles only while the R.style
        // fields are compile-time constants.
        switch (AppSettings.themeId) {
            case R.style.AppThemeDark:
                return R.drawable.actionbar_background;
            case R.style.AppThemeLight:
                return R.drawable.actionbar_background_light;
            case R.style.AppThemeDarkCards:
                return R.drawable.actionbar_background;
            case R.style.AppThemeLightCards:
                return R.drawable.actionbar_background_light;
        }
        return null;
    }

    /**
     * Linear scan over the 42 card styles using Integer.equals. The two light toolbar variants
     * count as card styles here, even though getThemeStyle never returns them.
     */
    public static boolean isCardStyle(int style) {
        return cardStyles.contains(Integer.valueOf(style));
    }

    /**
     * Returns true for any ID absent from the 40 dark entries, so a light style and an ID unknown
     * to this class both answer true. For example, AppThemeLightBlue gives true and
     * AppThemeDarkCardsBlue gives false.
     */
    public static boolean isLightStyle(int style) {
        return !allStyles.contains(Integer.valueOf(style));
    }

    /**
     * Scans all 80 values of styleByIndex, so only styles that getThemeStyle can return are known.
     * The two light toolbar card styles answer false here, although isCardStyle accepts them.
     */
    public static boolean isKnownStyle(int style) {
        return styleByIndex.containsValue(style);
    }

}
