/*
 * Drives the settings activities, the app-info and buy dialogs and the contact screen the way a
 * user would, by clicking preference rows and dialog widgets. It then checks the static
 * AppSettings fields and the stored preferences. Helpers build an activity through its whole
 * lifecycle and find its preference fragment's screen. They click a row by matching adapter items
 * to the preference, pick list entries and press dialog buttons, and after each step they drain
 * the main looper so that posted work has run before any assertion. setUp loads the settings from
 * the default preferences, and resetSettings clears the store and loads it again after every test.
 */
package de.belberel.android.moviecollection.preferences;

import de.belberel.android.moviecollection.util.BuyAppDialogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.ContactDeveloperActivity;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.sorting.ComparatorRegistry;
import de.belberel.android.moviecollection.util.AppInfoDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BuyAppDialog;
import de.belberel.android.moviecollection.util.ThemeStyles;
import de.belberel.android.ui.view.SizeableTextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens, app info and contact screen, opened as the drawer opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // loadSettings copies the stored preferences into AppSettings' static fields; doing it
        // first makes those fields match the current store before any screen opens.
        AppSettings.loadSettings(context);
    }

    @After
    public void resetSettings() {
        // the settings are static: later test classes get the defaults again
        prefs.edit().clear().commit();
        // Reloading after the clear is what moves the defaults into the static fields; the clear
        // alone only empties the store.
        AppSettings.loadSettings(context);
    }

    private Activity open(final Class<? extends Activity> type) {
        // Building with an explicit Intent gives the activity a non-null getIntent(); setup runs
        // create, start and resume so that the views exist.
        final Activity activity = Robolectric.buildActivity(type, new Intent(context, type)).setup().get();
        // Draining the looper runs posted work such as fragment transactions, so the preference
        // fragment is attached when screen() looks it up.
        idleMainLooper();
        return activity;
    }

    private static PreferenceScreen screen(final Activity activity) {
        // Assumes the activity hosts a PreferenceFragment in content_frame; any other fragment
        // there, or none, makes the cast or call fail.
        return ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.content_frame)).getPreferenceScreen();
    }

    /** Taps the row of the preference as the user does. */
    private static void tap(final PreferenceScreen screen, final ListView list, final String key) {
        // The root adapter lists the visible rows in order, category headers included, so the row
        // position is found by matching each item to the preference by identity rather than by its
        // order in its group.
        final ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == screen.findPreference(key)) {
                // Clicking through the ListView follows the same path as a real tap, so the
                // preference's own click handling and dialogs run; a null view is accepted here.
                list.performItemClick(null, i, i);
                idleMainLooper();
                return;
            }
        }
        // Reached when no visible row holds the key, for example a preference that is absent from
        // this screen.
        fail("no row " + key);
    }

    private static void tap(final Activity activity, final String key) {
        // android.R.id.list is the ListView that the preference fragment binds its screen to.
        tap(screen(activity), (ListView) activity.findViewById(android.R.id.list), key);
    }

    /** Taps the row, then the entry with the value in its dialog. */
    private static void choose(final Activity activity, final String key, final String value) {
        tap(activity, key);
        final ListPreference pref = (ListPreference) screen(activity).findPreference(key);
        // findIndexOfValue maps the stored value to its row in the dialog list; it returns -1 for
        // a value that is not among the entry values.
        final int index = pref.findIndexOfValue(value);
        ((AlertDialog) getLatestDialog()).getListView().performItemClick(null, index, index);
        idleMainLooper();
    }

    /**
     * For dialog preferences, pressing the positive button is what commits the edited value.
     */
    private static void ok() {
        ((AlertDialog) getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    /**
     * Depth-first and in layout order, including the root itself, so get(0) is the first matching
     * view on screen.
     */
    private static List<View> find(final View root, final Class<? extends View> type, final List<View> found) {
        if (type.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private static List<View> dialogViews(final Class<? extends View> type) {
        // Searches the latest dialog's decor view, which holds both its custom content and its
        // buttons.
        return find(getLatestDialog().getWindow().getDecorView(), type, new ArrayList<View>());
    }

    /**
     * Only the first line of the asset is returned; callers use it as a prefix or substring, never
     * as the whole text.
     */
    private String asset(final String path) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)))) {
            return reader.readLine();
        }
    }

    @Test
    public void generalSettingsChangeWhatTheAppReads() {
        final Activity activity = open(GeneralPreferenceActivity.class);

        // After the reset both checkboxes are off, so a single tap turns each one on: English
        // details and automatic reload.
        tap(activity, "movies.details.language_english");
        assertEquals(Locale.ENGLISH, AppSettings.locale);
        tap(activity, "medium.automatic.details.reload");
        assertTrue(AppSettings.reloadMediumDetails);

        // new entries get the chosen format, also after the next start
        choose(activity, "app.default.media.format", String.valueOf(MediumFormat.DVD.id));
        assertEquals(MediumFormat.DVD.id, AppSettings.defaultMediaFormat);
        // Reloading from the store proves that the chosen format was persisted, not only set in
        // memory.
        AppSettings.loadSettings(context);
        assertEquals(MediumFormat.DVD.id, AppSettings.defaultMediaFormat);

        tap(activity, "app.shake.intensity");
        ((SeekBar) dialogViews(SeekBar.class).get(0)).setProgress(14);
        ok();
        assertEquals(15, AppSettings.shakeIntensity);
        // The random-movie option starts on, so this tap turns it off; the intensity row depends
        // on it and becomes disabled.
        tap(activity, "app.shake.random.movie");
        assertFalse(AppSettings.shakeRandomMovie);
        assertFalse(screen(activity).findPreference("app.shake.intensity").isEnabled());

        assertFalse(AppSettings.useZxingScanner);
        // "ZXING" is the entry value of the scanner list; the reload afterwards shows that both
        // this choice and the intensity were stored.
        choose(activity, "app.scanner.library", "ZXING");
        assertTrue(AppSettings.useZxingScanner);
        AppSettings.loadSettings(context);
        assertTrue(AppSettings.useZxingScanner);
        assertEquals(15, AppSettings.shakeIntensity);
    }

    /**
     * Builds unsaved movies (id -1) that carry only a title and sorts them with comparator 0,
     * which these assertions treat as title order.
     */
    private static List<String> sortedTitles(final String... titles) {
        final List<Medium> movies = new ArrayList<Medium>();
        for (final String title : titles) {
            final Movie movie = new Movie(-1);
            movie.setTitle(title);
            movies.add(movie);
        }
        Collections.sort(movies, ComparatorRegistry.getComparator(0));
        final List<String> result = new ArrayList<String>();
        for (final Medium medium : movies) result.add(medium.getTitle());
        return result;
    }

    @Test
    public void sortSettingsIgnoreArticlesAndRefuseInvalidOnes() {
        final Activity activity = open(SortPreferenceActivity.class);
        // With article-ignoring off, "The Apple" sorts after "Banana" because T comes after B.
        assertEquals(Arrays.asList("Banana", "The Apple"), sortedTitles("The Apple", "Banana"));

        tap(activity, "sort.ignore.artikel");
        assertTrue(AppSettings.ignoreArticle);
        // Once on, the leading "The " is skipped when comparing, so "Apple" comes before "Banana".
        assertEquals(Arrays.asList("The Apple", "Banana"), sortedTitles("Banana", "The Apple"));
        // only a leading article is ignored
        assertEquals(Arrays.asList("Rock Opera", "Rock The Boat"), sortedTitles("Rock The Boat", "Rock Opera"));

        tap(activity, "sort.ignore.artikel_to_ignore");
        final EditTextPreference articles = (EditTextPreference) screen(activity).findPreference("sort.ignore.artikel_to_ignore");
        // Input containing "(" is refused: the store keeps the default list, and the pattern built
        // from it turns each comma-separated article into an alternative with a trailing space, so
        // "The,A,An" becomes "(The |A |An )".
        articles.getEditText().setText("Das, (Le");
        ok();
        assertEquals("The,A,An", prefs.getString("sort.ignore.artikel_to_ignore", null));
        assertEquals("(The |A |An )", AppSettings.articleToIgnore);

        tap(activity, "sort.ignore.artikel_to_ignore");
        // With "Das, Le" accepted, "Le Boot" compares as "Boot" and "Das Zebra" as "Zebra", so
        // Boot comes first; the space after the comma does not stop "Le" from matching.
        articles.getEditText().setText("Das, Le");
        ok();
        assertEquals(Arrays.asList("Le Boot", "Das Zebra"), sortedTitles("Das Zebra", "Le Boot"));
    }

    @Test
    public void lookAndFeelChangesThemeAndLayoutSettings() {
        final Activity activity = open(LookAndFeelPreferenceActivity.class);
        // Consuming any pending reload request first makes sure the true results later come from
        // this test's own taps.
        AppSettings.consumeReloadRequest();

        tap(activity, "list.view.useCompact");
        assertTrue(AppSettings.useCompactList);
        // A true result here also clears the request, so the second check after the custom row
        // shows a new request.
        assertTrue(AppSettings.consumeReloadRequest());
        tap(activity, "app.useFloatingActionButton");
        assertFalse(AppSettings.useFloatingActionButton);
        tap(activity, "backdrop.show");
        assertFalse(AppSettings.showBackdrop);
        tap(activity, "app.use.roboto.fontfamily");
        assertFalse(AppSettings.useRobotoFont);
        choose(activity, "list.view.cover.size.divider", "9.0");
        assertEquals(9.0, AppSettings.coverSizeDivider, 0);
        choose(activity, "grid_view_columns_portrait", "4");
        choose(activity, "grid_view_columns_landscape", "7");
        assertEquals(4, AppSettings.gridColumnsPortrait);
        assertEquals(7, AppSettings.gridColumnsLandscape);
        choose(activity, "app.viewpager.transformer", context.getString(R.string.pref_value_pager_transformer_depth));
        assertEquals("depth", AppSettings.viewPagerTransformer);
        choose(activity, "app.text.size.multiplicator", "1.3");
        assertEquals(1.3f, AppSettings.textSizeMultiplier, 0);

        tap(activity, "list.view.custom.row");
        // The first button in the row dialog is clicked before OK; the stored row then begins with
        // "{" as a serialized object.
        dialogViews(Button.class).get(0).performClick();
        ok();
        assertTrue(AppSettings.customRow.startsWith("{"));
        assertTrue(AppSettings.consumeReloadRequest());

        // the main screen reads these again when it is recreated
        AppSettings.loadSettings(context);
        assertTrue(AppSettings.useCompactList);
        assertEquals(1.3f, SizeableTextView.textSizeMultiplier, 0);

        // theme: light, cards (kept) and teal; the screen restarts with the stored theme
        tap(activity, "app.theme.new");
        ((CheckBox) dialogViews(CheckBox.class).get(0)).setChecked(true);
        final List<View> swatches = new ArrayList<View>();
        // Views whose class is exactly View are taken as the colour swatches, in layout order; the
        // tenth is the one that gives the asserted style.
        for (final View view : dialogViews(View.class)) if (view.getClass() == View.class) swatches.add(view);
        swatches.get(9).performClick();
        ok();
        assertEquals(R.style.AppThemeLightCardsTeal, prefs.getInt("app.theme.new", 0));
        // Saving a theme finishes the screen and starts it again; the test builds the restarted
        // screen from the captured intent, and after its setup themeId holds the stored style.
        assertTrue(activity.isFinishing());
        final Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(LookAndFeelPreferenceActivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(LookAndFeelPreferenceActivity.class, restart).setup();
        assertEquals(R.style.AppThemeLightCardsTeal, AppSettings.themeId);
    }

    @Test
    public void everyListedThemeSetsTheAttributesTheCodeReads() {
        // A set merges the styles of both registries, so a style listed in both is checked only
        // once.
        final Set<Integer> styles = new HashSet<Integer>(ThemeStyles.styleByIndex.values());
        styles.addAll(ThemeStyles.cardStyles);
        final int[] attrs = {R.attr.appBarBackground, R.attr.filterColor, R.attr.iconActionBarFilter, R.attr.colorAccent};
        final Set<Integer> barColours = new HashSet<Integer>();
        for (final int style : styles) {
            final TypedArray a = new ContextThemeWrapper(context, style).obtainStyledAttributes(attrs);
            // Every attribute must resolve in every style, and the style's resource name is the
            // failure message.
            for (int i = 0; i < attrs.length; i++) assertTrue(context.getResources().getResourceEntryName(style), a.hasValue(i));
            // Only dark styles without cards are counted; 20 distinct app-bar colours are
            // expected, so two such styles sharing a colour, or one added or removed, changes the
            // count and fails.
            if (!ThemeStyles.isLightStyle(style) && !ThemeStyles.isCardStyle(style)) barColours.add(a.getColor(0, 0));
            // recycle returns the TypedArray to the framework's pool once it has been read.
            a.recycle();
        }
        assertEquals(20, barColours.size());
    }

    @Test
    public void mainScreenLinksLicencesAndReleaseNotes() throws Exception {
        final Activity activity = open(MainPreferenceActivity.class);
        final String[] links = {"link_general", "link_sort", "link_look_and_feel"};
        final Class<?>[] screens = {GeneralPreferenceActivity.class, SortPreferenceActivity.class, LookAndFeelPreferenceActivity.class};
        for (int i = 0; i < links.length; i++) {
            tap(activity, links[i]);
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the activity its own tap started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        tap(activity, "open_source_licenses");
        final LinearLayout entries = (LinearLayout) getLatestDialog().findViewById(R.id.prefOpenSourcesLinearLayout);
        // Eight licence rows are expected; index 2 is the jsoup entry, whose description must
        // begin with the first line of its asset.
        assertEquals(8, entries.getChildCount());
        final TextView jsoup = (TextView) entries.getChildAt(2).findViewById(R.id.prefEntryDescription);
        assertTrue(jsoup.getText().toString().startsWith(asset("licenses/jsoup.txt")));

        assertEquals(AppSettings.appVersion, screen(activity).findPreference("app_version").getSummary());
        tap(activity, "app_version");
        String notes = "";
        // The longest text view in the dialog is taken as the release-notes body.
        for (final View view : dialogViews(TextView.class)) {
            final String text = ((TextView) view).getText().toString();
            if (text.length() > notes.length()) notes = text;
        }
        assertTrue(notes, notes.startsWith(context.getString(R.string.dialog_free_version, AppSettings.getDefaultPageSize())));
        // HTML tags are stripped from the changelog's first line, because the dialog shows it as
        // rendered text.
        assertTrue(notes, notes.contains(asset("releasenotes/changelog-en.txt").replaceAll("<[^>]+>", "")));

        // shown once after an update
        prefs.edit().putString("app.last.version", "0.9").commit();
        AppSettings.loadSettings(context);
        assertTrue(AppSettings.showReleaseNotes);
        AppSettings.loadSettings(context);
        assertFalse(AppSettings.showReleaseNotes);
    }

    @Test
    public void legacySettingsScreenKeepsCompactListApart() {
        // The older settings activity has its own screen and list, so the shared tap helper is
        // given those directly.
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idleMainLooper();
        tap(activity.getPreferenceScreen(), activity.getListView(), "list.view.useCompact");
        assertTrue(AppSettings.useCompactList);
        // Random-movie shake keeps its default (on) after the compact-list tap, so the tap changed
        // only its own setting.
        assertTrue(AppSettings.shakeRandomMovie);
    }

    @Test
    public void appInfoShowsFreeVersionEvenWithTheUnlockerInstalled() {
        final PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = "de.belberel.android.moviecollection.unlocker";
        // An installed unlocker package does not change the dialog: it still shows the free
        // version with page size 40.
        shadowOf(context.getPackageManager()).installPackage(unlocker);
        final Activity activity = open(MainPreferenceActivity.class);

        AppInfoDialog.showAppInfo(activity);
        final Dialog info = getLatestDialog();
        assertEquals(context.getString(R.string.dialog_free_version, 40),
                ((TextView) info.findViewById(R.id.txtAppVersionBuyStatus)).getText().toString());
        // The status row opens the store page of the app itself, while the buy dialog's button
        // opens the unlocker's page.
        info.findViewById(R.id.appBuyInfoStatusWrapper).performClick();
        assertEquals("market://details?id=de.belberel.android.moviecollection",
                shadowOf(activity).getNextStartedActivity().getDataString());

        BuyAppDialogs.forget();
        BuyAppDialog.showBuyAppDialog(activity);
        getLatestDialog().findViewById(R.id.imgBuyInPlayStory).performClick();
        assertEquals("market://details?id=de.belberel.android.moviecollection.unlocker",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void contactDeveloperSendsAMail() {
        final Activity activity = open(ContactDeveloperActivity.class);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, and the
        // contact screen finishes right after starting it.
        final Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(activity.isFinishing());
    }
}
