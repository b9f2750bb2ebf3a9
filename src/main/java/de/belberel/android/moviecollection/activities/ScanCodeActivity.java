/*
 * Opens the camera on each resume, feeds preview frames to a ZBar ImageScanner and returns the
 * first EAN-13 or UPC-A code it finds as the activity result. The preview callback skips frames
 * for one second after onCreate, then scans each frame. On a match it stops the preview and passes
 * the symbol to returnScanResult, which fills the result intent and finishes. The scanning flag is
 * shared by the focus loop, the preview callback and releaseCamera: focus is re-requested every
 * 300 ms only while it is true. onCreate must run first, because it creates the scanner, the
 * handler and the preview frame.
 */
package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.app.TrackingEvent;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.LayoutUtils;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class ScanCodeActivity extends AppCompatActivity {

    static {
        // Runs once when the class is initialized, so the native library is loaded before onCreate
        // creates any ImageScanner.
        System.loadLibrary("iconv");
    }

    /**
     * Only these two ZBar symbol types end a scan; any other symbol the scanner reports is skipped
     * in the result loop.
     */
    private final Set<Integer> supportedCodeTypes = new HashSet<>(Arrays.asList(Symbol.EAN13, Symbol.UPCA));

    private ImageScanner scanner;
    private Camera camera;
    private Handler uiHandler;
    private Toolbar toolbar;
    private CameraPreview cameraPreview;
    private FrameLayout previewFrame;

    // Time the activity was created
    private long startTime = 0;

    /**
     * Set to true again in every onResume, and cleared both on a match and in releaseCamera, which
     * stops the autofocus loop from re-arming.
     */
    private boolean scanning = true;

    private final Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag check lets a delayed run that was posted before a match or a pause end
            // without calling autoFocus again.
            if (scanning) camera.autoFocus(autoFocusCallback);
        }
    };

    // Mimic continuous auto-focusing
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Every focus completion, whether it succeeded or not, posts the next request 300 ms
            // later on the UI handler, which makes single-shot autofocus repeat.
            uiHandler.postDelayed(autoFocusRunnable, 300);
        }
    };

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Do not process data until at least 1s has passed since the activity was created
            if (startTime + 1000 < System.currentTimeMillis()) {
                // Reached only once more than 1000 ms have passed since startTime: a frame at
                // startTime+800 is dropped and one at startTime+1200 is scanned. The preview size
                // is read per frame so the Image dimensions match the buffer.
                Camera.Size size = camera.getParameters().getPreviewSize();

                // Y800 tells ZBar to treat the buffer as 8-bit grayscale with width×height bytes.
                Image barcode = new Image(size.width, size.height, "Y800");
                barcode.setData(data);

                // scanImage returns the count of decoded symbols, so 0 means nothing was decoded
                // in this frame and the callback waits for the next one.
                int result = scanner.scanImage(barcode);

                if (result != 0) {
                    for (Symbol sym : scanner.getResults()) {
                        // A symbol is accepted only if its type is supported and its data is
                        // non-null and non-empty. The first such symbol wins, and break ignores
                        // any others in the same frame.
                        if (supportedCodeTypes.contains(sym.getType()) &&
                                (sym.getData() != null) &&
                                    (!sym.getData().isEmpty())) {
                            // Found result, close activity
                            scanning = false;
                            // Clearing the callback before stopping the preview keeps later frames
                            // out of this code, so returnScanResult runs once per match.
                            camera.setPreviewCallback(null);
                            camera.stopPreview();
                            returnScanResult(sym);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Puts the raw code under "SCAN_RESULT" and BarcodeFormat.fromCode of the ZBar type under
     * "SCAN_RESULT_FORMAT", sends the found-code event, then returns RESULT_OK and finishes. The
     * camera itself is released by onPause.
     */
    private void returnScanResult(Symbol sym) {
        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d("TAG", "Barcode scan result=" + sym.getData());
        }
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", sym.getData());
        result.putExtra("SCAN_RESULT_FORMAT", BarcodeFormat.fromCode(sym.getType()));

        trackCodeFound();

        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    public static Camera openCamera() {
        // Returns null when Camera.open throws, for example when the camera is held by another
        // app. The null then reaches CameraPreview from onResume as it is.
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            // Camera not available; null is returned
        }
        return c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are loaded and the theme is set before super.onCreate, so the theme applies to
        // the layout inflated below.
        AppSettings.loadSettings(this);

        setTheme(AppSettings.themeId);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_code);

        setupWindowFlags();

        setupToolbar();
        // Read by the preview callback to enforce the one-second warm-up.
        startTime = System.currentTimeMillis();
        uiHandler = new Handler();

        // Instance barcode scanner
        scanner = new ImageScanner();
        boolean portrait = isPortrait();
        // ZBar density N scans every Nth pixel line, so a higher value means fewer lines scanned.
        // Portrait scans every 3rd column and every 3rd row; landscape scans every 2nd column and
        // every 4th row.
        scanner.setConfig(0, Config.X_DENSITY, portrait ? 3 : 2);
        scanner.setConfig(0, Config.Y_DENSITY, portrait ? 3 : 4);

        previewFrame = (FrameLayout) findViewById(R.id.cameraPreviewFrameLayout);

        trackScanInitiated();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow finishes without calling setResult, so the caller receives
            // RESULT_CANCELED.
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @SuppressLint("NewApi")
    protected void setupWindowFlags() {
        // Make status bar translucent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
    }

    @SuppressLint("NewApi")
    protected void setupToolbar() {

        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setBackgroundDrawable(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Resize Toolbar (height += statusbar height)
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // The toolbar grows by the status bar height and gets the same top padding, so its
            // content sits below the translucent bar. For example, 56 px plus a 24 px bar gives 80
            // px with 24 px of padding.
            params.height = params.height + LayoutUtils.getStatusBarHeight(this);
            toolbar.setLayoutParams(params);
            toolbar.setPadding(0, LayoutUtils.getStatusBarHeight(this), 0, 0);
        }

        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View tmpAppBarLayout = findViewById(R.id.app_bar_layout);
            if (tmpAppBarLayout != null) {
                // A zero elevation removes the app bar shadow on Lollipop and later; the null
                // check allows layouts that have no such view.
                tmpAppBarLayout.setElevation(0);
            }
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setSubtitle(R.string.subtitle_activity_scan_code);
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the camera whenever the activity leaves the foreground; onResume opens a fresh
        // instance.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep the screen on while scanning
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Re-enables scanning before a new camera is opened. removeAllViews drops the
        // CameraPreview from any earlier resume, so only one preview is attached at a time.
        scanning = true;
        // Create an instance of Camera
        camera = openCamera();
        cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
        previewFrame.removeAllViews();
        previewFrame.addView(cameraPreview);

    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the keep-screen-on flag that onResume adds.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EasyTracker.getInstance(this).activityStop(this);
    }

    private void releaseCamera() {
        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d("ScanCodeActivity", "releaseCamera");
        }
        // The null check makes a second call do nothing. scanning is cleared first so pending
        // focus runs skip, and the frame callback is removed before the camera is released.
        if (camera != null) {
            scanning = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Sends the scan-initiated analytics event once per onCreate.
     */
    private void trackScanInitiated() {
        TrackingEvent event = TrackingEvent.BARCODE_SCAN_INITIATED;
        EasyTracker.getInstance(this).send(MapBuilder.createEvent(event.getCategory(), event.getAction(), event.getLabel(),
                event.getValue()).build());
    }

    /**
     * Sends the code-found analytics event, called only from returnScanResult.
     */
    private void trackCodeFound() {
        TrackingEvent event = TrackingEvent.BARCODE_SCAN_CODE_FOUND;
        EasyTracker.getInstance(this).send(MapBuilder.createEvent(event.getCategory(), event.getAction(), event.getLabel(),
                event.getValue()).build());
    }

}
