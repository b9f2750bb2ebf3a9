/*
 * Walks the barcode flow from the main screen under Robolectric. scanFromAddDialog stores the
 * scanner library in shared preferences, resets the current list, starts MediumListActivity,
 * presses the add dialog's "Scan" button and, for ZBAR, answers the camera permission request as
 * granted. Each test then feeds a scan result back through receiveResult, either as the ZXing
 * app's extras or as what ScanCodeActivity hands back for a drawn frame through
 * BarcodeLookupTest.scanned. awaitStarted then pumps the main looper until the screen starts its
 * next activity. The cases are one match opening public details, several matches opening
 * FoundMoviesInDBActivity, a match from the product search, and an unknown code that is reported
 * to CodeServerService.
 */
package de.belberel.android.moviecollection.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.activities.EditMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.FoundMoviesInDBActivity;
import de.belberel.android.moviecollection.activities.ScanCodeActivity;
import de.belberel.android.moviecollection.activities.ShowPublicMovieDetailsActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;

import java.time.Duration;

import org.junit.BeforeClass;
import android.provider.Settings;
import de.belberel.android.moviecollection.util.AppSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.services.CodeServerService;

/**
 * The barcode flow from the main screen: add dialog "Scan", the scanner's answer, the code server
 * lookup and the product search, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeMainScreenTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    /** The main screen with this scanner setting, its add dialog's "Scan" pressed, the camera allowed. */
    private static MediumListActivity scanFromAddDialog(String scanner) {
        // The scanner library is read from this key; commit writes it synchronously, so the
        // activity built below already sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("app.scanner.library", scanner).commit();
        // a new process: no list open yet
        CurrentMediumList.getInstance().setCurrentList(null);
        // The stored mediums are cleared as well, since the list state lives on between tests in
        // the same process.
        CurrentMediumList.clearMediums();
        // as on a device where the app has run before: not the first start
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e");
        // Settings are loaded again after the secure setting is written, so the activity starts
        // with both changes.
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        MediumListActivity main = Robolectric.buildActivity(MediumListActivity.class).setup().get();
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // the scan intent is the next one after the click.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start itself opened (e.g. a permission request) is no part of the scan
        }
        main.findViewById(R.id.fab).performClick();
        // The add dialog's negative button is the "Scan" choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted to the main looper.
        ShadowLooper.idleMainLooper();
        // The built-in scanner is expected to ask for the camera permission first; this branch
        // asserts the request and answers it.
        if (scanner.equals("ZBAR")) {
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
            shadowOf(main).getNextStartedActivity(); // the system's permission dialog
            // The grant is recorded in the shadow and then delivered to the activity's callback,
            // so the screen can go on to start the scan.
            shadowOf(main).grantPermissions(Manifest.permission.CAMERA);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        return main;
    }

    /** What the screen starts next, once the background lookups have run. */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 s; peek leaves the intent queued, so the final
        // get returns and removes it, or returns null after a timeout.
        for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What the built-in scanner started so hands back for a preview frame of the code. */
    private static Intent scanned(Intent scanIntent, String code) throws Exception {
        // The scanner is built from the intent the screen started, so any extras it carries reach
        // the scanner.
        ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class, scanIntent).setup().get();
        // Two seconds on the clock get past the scanner's skipped first second, so the frame is
        // decoded.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        return BarcodeLookupTest.scanned(scan, code);
    }

    @Test
    public void zxingAppsAnswerOpensTheOneMatch() throws Exception {
        // The package manager is told that the SCAN action with the default category resolves to
        // the ZXing app, so the screen finds an app to start for it.
        Intent scanApp = new Intent("com.google.zxing.client.android.SCAN");
        ResolveInfo zxing = new ResolveInfo();
        zxing.activityInfo = new ActivityInfo();
        zxing.activityInfo.packageName = "com.google.zxing.client.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                scanApp.addCategory(Intent.CATEGORY_DEFAULT), zxing);
        MediumListActivity main = scanFromAddDialog("ZXING");
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // The result mimics the ZXing app's extras, with the format given as the string "EAN_13".
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4012345000016").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        Intent details = awaitStarted(main);

        assertEquals(ShowPublicMovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        Movie movie = (Movie) details.getSerializableExtra("show_movie");
        assertEquals(Integer.valueOf(5010), movie.getTmdbId());
        assertEquals("EAN13|4012345000016", movie.getBarcode());
    }

    @Test
    public void severalMatchesAreOfferedToAddOrEditAndAddAndScanScansAgain() throws Exception {
        MediumListActivity main = scanFromAddDialog("ZBAR");
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanCodeActivity.class.getName(), scan.getComponent().getClassName());

        // The built-in scanner's result for a drawn frame is passed back as the activity result.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, scanned(scan, "4012345000023"));
        Intent choice = awaitStarted(main);
        assertEquals(FoundMoviesInDBActivity.class.getName(), choice.getComponent().getClassName());
        // The started intent is replayed to build the choice screen.
        FoundMoviesInDBActivity found = Robolectric.buildActivity(FoundMoviesInDBActivity.class, choice).setup().get();
        ListView list = (ListView) found.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // the adapter puts the image base URL in front of the poster path itself
        assertEquals("/copper-sky.png", ((MovieData) list.getAdapter().getItem(0)).posterPath);
        // The add icon of the first row stores movie 5004 in the current list, which the lookup
        // through the list's table name confirms.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgAddIcon).performClick();
        assertEquals(Integer.valueOf(5004), MCContext.getDatabase().getMovieDao().getMovieByTmdbId(5004,
                CurrentMediumList.getInstance().getCurrentList().getListTableName()).getTmdbId());
        // Clicking the second row opens the edit screen instead of adding.
        shadowOf(list).performItemClick(1);
        assertEquals(EditMovieDetailsActivity.class.getName(),
                shadowOf(found).getNextStartedActivity().getComponent().getClassName());

        // The add-and-scan item sets the choice screen's result, which is handed to the main
        // screen as the answer to the choice request.
        found.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_and_scan));
        shadowOf(main).receiveResult(choice, shadowOf(found).getResultCode(), shadowOf(found).getResultIntent());
        // The main screen answers by starting the scanner again.
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanCodeActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void productSearchFindsTheTitleWithItsCodeAndFormat() throws Exception {
        MediumListActivity main = scanFromAddDialog("ZBAR");
        Intent scan = shadowOf(main).getNextStartedActivity();

        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, scanned(scan, "4012345000030"));
        Intent details = awaitStarted(main);

        assertEquals(ShowPublicMovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        Movie movie = (Movie) details.getSerializableExtra("show_movie");
        assertEquals(Integer.valueOf(5012), movie.getTmdbId());
        assertEquals("EAN13|4012345000030", movie.getBarcode());
        assertEquals(MediumFormat.BLU_RAY.id, movie.getFormatId());
    }

    @Test
    public void codeNothingKnowsIsSaidAndReported() throws Exception {
        MediumListActivity main = scanFromAddDialog("ZBAR");
        Intent scan = shadowOf(main).getNextStartedActivity();

        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, scanned(scan, "4012345000047"));
        // Polls up to about 10 s until CodeServerService lists the code as unknown, keyed as "13|"
        // followed by the digits.
        for (int i = 0; i < 400 && !CodeServerService.unknownCodes().contains("13|4012345000047"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(CodeServerService.unknownCodes().contains("13|4012345000047"));
        // No screen is started for a code that nothing knows.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

}
