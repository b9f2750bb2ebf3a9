/*
 * Drives the built-in scanner and the code lookup under Robolectric. scanned draws an EAN-13
 * pattern into a 640x480 NV21 frame, hands it straight to the scanner's preview callback and reads
 * back the activity's result intent. resolve runs an EanCodeResolverTask, registered with
 * TaskRegistry before it executes, and pumps the main looper until its one answer arrives. The
 * tests check the decoded code and format, the movie fields a lookup fills in, and that a code
 * resolves only after CodeNotifier has pushed a saved movie for it.
 */
package de.belberel.android.moviecollection.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.StandIns;
import de.belberel.android.moviecollection.activities.ScanCodeActivity;
import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.app.EanCodeMapping;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.search.CodeNotifier;
import de.belberel.android.moviecollection.tasks.EanCodeResolverTask;
import de.belberel.android.moviecollection.tasks.TaskRegistry;
import de.belberel.android.moviecollection.util.AppSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The built-in scanner decoding a camera frame, and the code server lookup as MediumListActivity
 * runs it (EanCodeResolverTask), against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeLookupTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    /**
     * Hands the scanner's preview callback an NV21 frame showing the EAN-13 code on white; returns
     * what the scanner hands back, if anything.
     */
    static Intent scanned(ScanCodeActivity scan, String code) throws Exception {
        // camera and previewCallback are private fields of ScanCodeActivity, read by reflection
        // from the activity that was already set up.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Parameters parameters = camera.getParameters();
        // The frame below is laid out for 640x480, so the camera's preview size is set to match
        // before the frame is handed over.
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        // The writer renders the 13 digits as a 320x120 matrix that is true where a bar is dark.
        BitMatrix bars = new EAN13Writer().encode(code, com.google.zxing.BarcodeFormat.EAN_13, 320, 120);
        // NV21 is a full luma plane of 640*480 = 307200 bytes followed by an interleaved chroma
        // plane half that size, 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Chroma from offset 307200 onward is set to 128, the neutral value, so the frame carries
        // no colour over its white luma.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // Dark modules become luma 0, with the pattern shifted 160 pixels right and
                    // down, so it ends at column 480 and row 280, inside the frame.
                    frame[(160 + y) * 640 + 160 + x] = 0;
                }
            }
        }
        // Calls the callback directly, as the camera would for a preview frame.
        ReflectionHelpers.<Camera.PreviewCallback>getField(scan, "previewCallback").onPreviewFrame(frame, camera);
        // Null while the scanner has set no result.
        return shadowOf(scan).getResultIntent();
    }

    @Test
    public void builtInScannerHandsBackTheCodeOfAPreviewFrame() throws Exception {
        ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();

        assertNull("frames of the first second are skipped", scanned(scan, "4012345000016"));
        // The Robolectric clock is moved past the skipped first second, so the same frame is now
        // decoded.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Intent result = scanned(scan, "4012345000016");

        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("4012345000016", result.getStringExtra("SCAN_RESULT"));
        assertEquals(BarcodeFormat.EAN13, result.getSerializableExtra("SCAN_RESULT_FORMAT"));
    }

    /**
     * Runs the lookup the way MediumListActivity.handleScanResult does and waits for its answer.
     */
    static List<EanCodeMapping> resolve(String code) throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final List<List<EanCodeMapping>> answers = new ArrayList<List<EanCodeMapping>>();
        // The override only collects the answer, which may be null, as the no-match test expects.
        EanCodeResolverTask task = new EanCodeResolverTask(host, code) {
            @Override
            public void onCodeResolved(List<EanCodeMapping> codeMappings) {
                answers.add(codeMappings);
            }
        };
        TaskRegistry.getInstance().register("DbEanCodeResolverTask", task);
        task.execute(code);
        // Polls up to 200 times at 25 ms, about 5 s, idling the main looper each time so a result
        // posted there gets delivered, and stops at the first answer.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one callback is required, so a timeout or a second delivery fails here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void matchesComeWithTheirMoviesFormatsAndBarcode() throws Exception {
        Movie one = resolve("4012345000016").get(0).getMovie();
        List<EanCodeMapping> several = resolve("4012345000023");

        assertEquals(Integer.valueOf(5010), one.getTmdbId());
        assertEquals("EAN13|4012345000016", one.getBarcode());
        assertEquals(MediumFormat.BLU_RAY.id, one.getFormatId());
        assertEquals(Integer.valueOf(4 | 32768), one.getExtendedFormats());
        assertEquals(2, several.size());
        assertEquals(Integer.valueOf(5004), several.get(0).getMovie().getTmdbId());
        // the second row ends with its first extended-format column
        assertEquals("Copper Sky Rising", several.get(1).getTitle());
        assertEquals(2001, several.get(1).getYear());
        assertEquals(MediumFormat.DVD.id, several.get(1).getMovie().getFormatId());
        assertEquals(Integer.valueOf(1), several.get(1).getMovie().getExtendedFormats());
    }

    @Test
    public void noMatchUntilASavedPairIsPushed() throws Exception {
        // Before the push the lookup answers null, not an empty list.
        assertNull(resolve("071234500024"));
        Movie movie = MCContext.getMediaRepository().loadMovie(5007, AppSettings.locale);
        movie.setBarcode("UPCA|071234500024");
        movie.setFormatId(MediumFormat.BLU_RAY.id);

        // Pushes the movie's UPC-A barcode and Blu-ray format, so the next lookup of that code
        // finds movie 5007.
        CodeNotifier.notifyMovie(movie);
        List<EanCodeMapping> found = resolve("071234500024");

        assertEquals(1, found.size());
        assertEquals(Integer.valueOf(5007), found.get(0).getMovie().getTmdbId());
        assertEquals(MediumFormat.BLU_RAY.id, found.get(0).getMovie().getFormatId());
    }
}
