/*
 * Holds the app's settings as process-wide static fields that the UI reads directly. loadSettings
 * fills most of them from the default SharedPreferences, and its call order matters: appVersion is
 * read first because checkReleaseNotesVersion compares against it. Screen-derived sizes such as
 * coverWidth, coverHeight, thumbWidth and thumbHeight are recomputed by updateScreenMetrics
 * whenever one of the screen getters is called. A few values, such as the last open list, the sort
 * position and the fast-scroll toggle, are written back immediately with synchronous commits. A
 * one-shot reload flag lets one part of the app ask another to reload.
 */
package de.belberel.android.moviecollection.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.ui.view.SizeableEditTextView;
import de.belberel.android.ui.view.SizeableTextView;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

@SuppressWarnings("SpellCheckingInspection")
public class AppSettings {

    /**
     * Set by requestReload and cleared by consumeReloadRequest, so each request is reported at
     * most once.
     */
    private static boolean reloadRequested = false;

    /**
     * Replaced in loadSettings with English when the English-details preference is on, otherwise
     * with the device default.
     */
    public static Locale locale = Locale.getDefault();

    public static int themeId = R.style.AppThemeDarkCards;

    /**
     * Stays true until loadSettings runs; afterwards it is true only if that run had to create and
     * store a new installation id.
     */
    public static boolean installationIdCreated = true;
    public static int gridColumnsPortrait = 3;
    public static int gridColumnsLandscape = 5;
    public static double coverSizeDivider = 6.9;
    @SuppressWarnings("FieldCanBeLocal")
    private static int screenMinSide = 0;
    @SuppressWarnings("FieldCanBeLocal")
    private static int screenMaxSide = 0;
    public static boolean loadDetailsAutomatically = true;
    public static boolean showBackdrop = true;
    public static boolean debugMode = false;
    /**
     * Starting size before any screen metrics are read: 184 wide, and 184 * 1.45 = 266.8, rounded
     * to a height of 267. Both are overwritten by updateScreenMetrics.
     */
    public static int coverWidth = 185 - 1;
    public static int coverHeight = (int) Math.round(coverWidth * 1.45);
    public static boolean showGridViewOnStartup = false;
    public static int defaultMediaFormat = MediumFormat.BLU_RAY.id;
    public static boolean useRobotoFont = true;
    /**
     * Null until loadSettings reads the package version name, and it stays null if the package
     * lookup fails.
     */
    public static String appVersion;
    public static boolean experimentalFlag = false;
    public static boolean showReleaseNotes = true;
    /**
     * Also pushed into the static multipliers of SizeableTextView and SizeableEditTextView when
     * loaded.
     */
    public static float textSizeMultiplier = 1.0f;
    public static boolean hideGridTitle = false;
    public static boolean defaultEnabled = true;
    public static boolean showOriginalTitle = false;

    public static boolean ignoreArticle = false;
    /**
     * Holds the regex built by buildSearchPattern from the stored article list, or null when no
     * list is stored.
     */
    public static String articleToIgnore = null;

    public static boolean showCustomRow = true;
    /**
     * Set to the stored custom row text when the show-custom-row key exists at all, whatever its
     * value, otherwise null.
     */
    public static String customRow = null;
    public static boolean shakeRandomMovie = true;
    public static int shakeIntensity = 10;
    public static int sortComparatorPosition = 0;
    public static boolean useZxingScanner = false;

    public static boolean reloadMediumDetails = false;

    public static boolean useCompactList = false;

    public static boolean slideInToolbarOnScroll = false;
    public static boolean tintToolbarWithPoster = false;
    public static String viewPagerTransformer;
    /**
     * Thumbnail sizes derived from the screen in updateScreenMetrics; they stay 0 until a screen
     * getter has been called.
     */
    public static int thumbWidth;
    public static int thumbHeight;

    /**
     * Loaded or created by ensureInstallationId and persisted under the installation id key, so it
     * survives later loads.
     */
    public static String installationId;

    public static boolean useFastScroll = true;
    public static boolean useFloatingActionButton = true;

    public static void saveLastOpenList(final Context context, final int lastOpenList) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Editor editor = preferences.edit();
        editor.putInt("last.open.list", lastOpenList);
        // commit writes synchronously, so the value is already on disk when this returns.
        editor.commit();
    }

    public static int getLastOpenList(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Integer.MIN_VALUE means no list has been saved yet; callers must treat it as "none"
        // rather than as an index.
        return preferences.getInt("last.open.list", Integer.MIN_VALUE);
    }

    private static int getPortraitColumns(final Context context) {
        int columnCount = 3;

        // Any failure, such as a non-numeric stored string, keeps the fallback of 3 columns; the
        // resource default is used only when the key is missing.
        try {
            columnCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("grid_view_columns_portrait", context.getString(R.string.pref_value_default_grid_view_portrait)));
        } catch (Exception ignore) {
        }

        return columnCount;
    }

    public static int getPortraitColumnWidthFromScreen(final WindowManager windowManager) {
        updateScreenMetrics(windowManager);

        // Refreshes all screen-derived fields first; for a 1080-pixel short side this gives
        // round(1080 / 2.4) = 450.
        return (int) Math.round(screenMinSide / 2.4);
    }

    public static int getCoverHeightFromScreen(final WindowManager windowManager) {
        updateScreenMetrics(windowManager);

        // Returns the height just recomputed from the screen, not the initial value.
        return coverHeight;
    }

    private static double loadCoverSizeDivider(final Context context) {
        double coverSizeDivider = 6.9;

        // A stored value that fails to parse falls back to 6.9, while a missing key uses the
        // resource default.
        try {
            coverSizeDivider = Double
                    .parseDouble(PreferenceManager.getDefaultSharedPreferences(context).getString("list.view.cover.size.divider",
                            context.getString(R.string.pref_list_view_default_divider)));
        } catch (Exception ignore) {
        }

        return coverSizeDivider;
    }

    private static String loadViewPagerTransformer(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("app.viewpager.transformer",
                context.getString(R.string.pref_value_pager_transformer_none));
    }

    private static int getLandscapeColumns(final Context context) {
        int columnCount = 5;

        try {
            // Same fallback scheme as the portrait count, with 5 columns when the stored value
            // cannot be parsed.
            columnCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("grid_view_columns_landscape", context.getString(R.string.pref_value_default_grid_view_landscape)));
        } catch (Exception ignore) {
        }

        return columnCount;
    }

    public static void loadSettings(final Context context) {
        final long before = System.currentTimeMillis();

        try {
            // Must come before checkReleaseNotesVersion, which compares the stored last version
            // with this value.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException ignored) {
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // One SharedPreferences instance is shared by the helpers that take it; the others fetch
        // the default preferences themselves.
        themeId = getThemeResId(preferences, context);
        installationIdCreated = ensureInstallationId(preferences, context);
        showReleaseNotes = checkReleaseNotesVersion(preferences, context);
        locale = isEnglishLanguage(context) ? Locale.ENGLISH : Locale.getDefault();
        viewPagerTransformer = loadViewPagerTransformer(context);

        gridColumnsPortrait = getPortraitColumns(context);
        gridColumnsLandscape = getLandscapeColumns(context);
        hideGridTitle = isGridTitleHidden(context);
        showBackdrop = isBackdropShown(context);
        // loadDetailsAutomatically takes the value of the WLAN cover-download preference, which
        // defaults to true.
        loadDetailsAutomatically = isDownloadOnlyWlan(context);
        useRobotoFont = isRobotoFont(context);
        shakeRandomMovie = isShakeRandomMovie(context);

        coverSizeDivider = loadCoverSizeDivider(context);
        showGridViewOnStartup = isShowGridViewOnStartup(context);
        defaultMediaFormat = loadDefaultMediaFormat(context);
        textSizeMultiplier = loadTextSizeMultiplier(context);
        ignoreArticle = isArticleIgnored(context);
        reloadMediumDetails = isDetailsReloadEnabled(context);
        useZxingScanner = isZxingScanner(context);
        // An invalid article list makes buildSearchPattern throw PatternSyntaxException out of
        // loadSettings, so the fields after this line are not updated in that case.
        articleToIgnore = buildSearchPattern(getArticleToIgnore(context));
        showCustomRow = loadCustomRow(preferences);
        useCompactList = isCompactList(preferences);
        shakeIntensity = getShakeIntensity(preferences);
        sortComparatorPosition = getSortComparatorPosition(preferences);
        useFastScroll = isFastScrollEnabled(preferences);
        useFloatingActionButton = isFloatingActionButtonEnabled(preferences);
        showOriginalTitle = isOriginalTitleShown(preferences);

        // Load time is logged only when the Threshold level allows debug output.
        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d("Settings", "load settings time:" + (System.currentTimeMillis() - before) + "ms");
        }
    }

    private static boolean isOriginalTitleShown(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("app.show.originalTitleInList", false);
    }

    private static boolean isFloatingActionButtonEnabled(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("app.useFloatingActionButton", true);
    }

    private static boolean isFastScrollEnabled(final SharedPreferences sharedPreferences) {
        final boolean useFastScroll = sharedPreferences.getBoolean("grid.view.fast_scroll_enabled", true);

        return useFastScroll;
    }

    private static int getShakeIntensity(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt("app.shake.intensity", 10);
    }

    public static boolean toggleFastScroll(final Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Flips the stored value rather than the static field, so the result is correct even if
        // the two differ; with no stored value the default true becomes false.
        useFastScroll = !sharedPreferences.getBoolean("grid.view.fast_scroll_enabled", true);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("grid.view.fast_scroll_enabled", useFastScroll);
        editor.commit();

        return useFastScroll;
    }

    public static int getSortComparatorPosition(final SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt("sort.choosenComparatorPosition", 0);
    }

    public static void saveSortComparatorPosition(final Context context, final int comparatorPosition) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putInt("sort.choosenComparatorPosition", comparatorPosition);
        editor.commit();
    }

    private static boolean loadCustomRow(final SharedPreferences sharedPreferences) {
        if (sharedPreferences.contains("list.view.show.custom.row")) {
            // An existing key with no stored row text gives an empty string rather than null.
            customRow = sharedPreferences.getString("list.view.custom.row", "");
        } else {
            customRow = null;
        }

        return sharedPreferences.getBoolean("list.view.show.custom.row", Boolean.FALSE);
    }

    private static boolean isCompactList(final SharedPreferences sharedPreferences) {
        final boolean useCompactList = sharedPreferences.getBoolean("list.view.useCompact", false);

        return useCompactList;
    }

    public static boolean isCardTheme() {
        return ThemeStyles.isCardStyle(themeId);
    }

    private static boolean isGridTitleHidden(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("grid.view.hide.title", false);
    }

    private static boolean checkReleaseNotesVersion(final SharedPreferences preferences, final Context context) {
        boolean showReleaseNotes = preferences.getBoolean("app.show.release_notes", true);

        // A new or changed version name is stored and the release-notes preference decides; when
        // the name matches the stored one (ignoring case), notes are suppressed. Example: stored
        // 2.0, current 2.1, so 2.1 is saved and the preference value is returned.
        if (!preferences.getString("app.last.version", "")
                .equalsIgnoreCase(appVersion)) {
            final Editor editor = preferences.edit();
            editor.putString("app.last.version", appVersion);
            editor.commit();
        } else {
            showReleaseNotes = false;
        }

        return showReleaseNotes;
    }

    private static boolean isEnglishLanguage(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("movies.details.language_english", false);
    }

    private static boolean isBackdropShown(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("backdrop.show", true);
    }

    private static boolean isArticleIgnored(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("sort.ignore.artikel", false);
    }

    private static boolean isDetailsReloadEnabled(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("medium.automatic.details.reload", false);
    }

    private static boolean isZxingScanner(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // True only when the stored value is a suffix of "ZXING"; the default "ZBAR" therefore
        // selects the other scanner.
        return "ZXING"
                .endsWith(preferences.getString("app.scanner.library", "ZBAR"));
    }

    private static String getArticleToIgnore(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString("sort.ignore.artikel_to_ignore", null);
    }

    private static boolean isDownloadOnlyWlan(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("movies.cover.download_via_wlan", true);
    }

    private static boolean isRobotoFont(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("app.use.roboto.fontfamily", true);
    }

    private static boolean isShakeRandomMovie(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("app.shake.random.movie", true);
    }

    private static int getThemeResId(final SharedPreferences preferences, final Context context) {
        int themeId = preferences.getInt("app.theme.new", R.style.AppThemeDarkCards);

        // An unknown stored id, for example from a removed theme, falls back to the dark card
        // theme.
        if (ThemeStyles.isKnownStyle(themeId)) {
            return themeId;
        } else {
            return R.style.AppThemeDarkCards;
        }
    }

    private static float loadTextSizeMultiplier(final Context context) {
        float textSizeMultiplier = 1;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // The multiplier is stored as a string; an unparseable value leaves it at 1.
            textSizeMultiplier = Float
                    .parseFloat(preferences.getString("app.text.size.multiplicator", String.valueOf(1.0)));
        } catch (Exception ignore) {
        }

        SizeableTextView.textSizeMultiplier = textSizeMultiplier;
        SizeableEditTextView.textSizeMultiplier = textSizeMultiplier;

        return textSizeMultiplier;
    }

    private static int loadDefaultMediaFormat(final Context context) {
        try {
            // The format id is stored as a string; any parse failure returns the Blu-ray id.
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("app.default.media.format", String.valueOf(MediumFormat.BLU_RAY.id)));
        } catch (Exception ignore) {
        }

        return MediumFormat.BLU_RAY.id;
    }

    private static boolean isShowGridViewOnStartup(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("app.show.gridview.startup", false);
    }

    private static boolean ensureInstallationId(final SharedPreferences preferences, final Context context) {
        boolean installationIdCreated = false;
        // An id already stored is reused; only when none exists is a new one taken from
        // ANDROID_ID, or a random UUID if that lookup throws, and then saved.
        installationId = preferences.getString("app.installation.id", null);
        if (installationId == null) {
            try {
                installationId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
                Log.d("", "deviceId=" + installationId);
            } catch (Exception e) {
                Log.w("", "Cannot load deviceId. Create random id", e);
                installationId = UUID.randomUUID().toString();
            }

            final Editor editor = preferences.edit();
            editor.putString("app.installation.id", installationId);
            editor.commit();

            installationIdCreated = true;
        }
        return installationIdCreated;
    }

    public static void requestReload() {
        reloadRequested = true;
    }

    @SuppressWarnings("ConstantConditions") // consume reload request
    public static boolean consumeReloadRequest() {
        boolean reloadRequested = false;
        // Reads and clears the flag together, so a second call after one request returns false.
        if (AppSettings.reloadRequested) {
            AppSettings.reloadRequested = false;
            reloadRequested = true;
        }

        return reloadRequested;
    }

    public static int getDefaultPageSize() {
        // Fixed page size used in the free-version texts.
        return 40;
    }

    private static void updateScreenMetrics(final WindowManager windowManager) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // Short and long sides are taken regardless of orientation. For 1080x1920: coverWidth =
        // round(1080 / 3.1) = 348, coverHeight = round(348 * 1.45) = 505, thumbWidth = round(1080
        // * 0.56) = 605, thumbHeight = round(1920 * 0.56) = 1075.
        screenMinSide = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        screenMaxSide = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        coverWidth = (int) Math.round(screenMinSide / 3.1);
        coverHeight = (int) Math.round(coverWidth * 1.45);
        thumbWidth = (int) Math.round(screenMinSide * 0.56);
        thumbHeight = (int) Math.round(screenMaxSide * 0.56);
    }

    public static int getScreenMinSide(final WindowManager windowManager) {
        updateScreenMetrics(windowManager);

        return screenMinSide;
    }

    public static int getScreenMaxSide(final WindowManager windowManager) {
        updateScreenMetrics(windowManager);

        return screenMaxSide;
    }

    /**
     * Returns the same value as getScreenMaxSide.
     */
    public static int getScreenLongSide(final WindowManager windowManager) {
        updateScreenMetrics(windowManager);

        return screenMaxSide;
    }

    public static int getLoadingCoverResId(int columnWidth) {
        // Picks the largest placeholder whose width fits the column: 348 gives w342, 200 gives
        // w185, 160 gives w154, and anything below 154 gives w92.
        if (columnWidth >= 342) {
            return R.drawable.cover_loading_w342;
        } else if (columnWidth >= 185) {
            return R.drawable.cover_loading_w185;
        } else if (columnWidth >= 154) {
            return R.drawable.cover_loading_w154;
        } else {
            return R.drawable.cover_loading_w92;
        }
    }

    /**
     * Uses the same width thresholds as getLoadingCoverResId.
     */
    public static int getNoCoverResId(int columnWidth) {
        if (columnWidth >= 342) {
            return R.drawable.cover_no_image_w342;
        } else if (columnWidth >= 185) {
            return R.drawable.cover_no_image_w185;
        } else if (columnWidth >= 154) {
            return R.drawable.cover_no_image_w154;
        } else {
            return R.drawable.cover_no_image_w92;
        }
    }

    public static String buildSearchPattern(final String searchText) {
        if (!TextUtils.isEmpty(searchText)) {
            // Articles may be separated by commas or semicolons; each is trimmed, blank parts are
            // skipped, and each part after the first is preceded by " |".
            final String[] parts = searchText.split("(,|;)");
            String searchPattern = "(";
            for (int i = 0; i < parts.length; i++) {
                final String part2Search = parts[i];
                if (part2Search.trim()
                        .length() > 0) {
                    searchPattern = new StringBuilder().append(searchPattern)
                            .append(searchPattern.length() > 1 ? " |" : "")
                            .append(part2Search.trim())
                            .toString();
                }
            }
            // Example: "der, die; das" becomes "(der |die |das )", so every alternative needs a
            // following space and only matches a whole leading word; input of only separators
            // gives "( )".
            searchPattern += " )";

            // throws if the built pattern is invalid
            Pattern.compile(searchPattern);
            return searchPattern;
        }

        // Null or empty input yields null, which leaves article ignoring without a pattern.
        return null;
    }
}
