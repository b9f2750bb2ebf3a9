/*
 * A SurfaceView that shows a live camera preview, registered as its own holder callback. The
 * camera is attached when the surface is created. On each size change it stops the preview,
 * reapplies preview and picture size and display orientation for the current rotation, then
 * restarts with the given frame callback and runs one autofocus. Opening and releasing the camera
 * are left to the caller.
 */
package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The only constructor takes the camera and callbacks, so this view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView
    implements SurfaceHolder.Callback {
    private final SurfaceHolder holder;
    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera,
                         Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        // deprecated setting
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Preview and picture get the same size. At 90 and 270 degrees width and height are swapped,
     * and the display orientation depends on both rotation and portrait mode; for example,
     * portrait at ROTATION_0 gives 90.
     */
    private void applyPreviewSize(Camera camera, int width, int height) {
        final Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        final boolean isPortrait =
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // get the camera parameters
        Camera.Parameters parameters = camera.getParameters();
        if (display.getRotation() == Surface.ROTATION_0) {
            parameters.setPreviewSize(width, height);
            parameters.setPictureSize(width, height);
            camera.setDisplayOrientation(isPortrait ? 90 : 0);
        } else if (display.getRotation() == Surface.ROTATION_90) {
            parameters.setPreviewSize(height, width);
            parameters.setPictureSize(height, width);
            camera.setDisplayOrientation(isPortrait ? 270 : 0);
        } else if (display.getRotation() == Surface.ROTATION_180) {
            parameters.setPreviewSize(width, height);
            parameters.setPictureSize(width, height);
            camera.setDisplayOrientation(isPortrait ? 270 : 180);
        } else if (display.getRotation() == Surface.ROTATION_270) {
            parameters.setPreviewSize(height, width);
            parameters.setPictureSize(height, width);
            camera.setDisplayOrientation(isPortrait ? 90 : 180);
        }

        try {
            // Any failure here, such as a size the camera rejects, is only logged, and the preview
            // continues with the previous parameters.
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.e("CameraPreview", "camera.setParameter()", e);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {

        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.d("DBG", "Error setting camera preview: " + e.getMessage());
        }

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty.
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Nothing can be started without a surface or a camera.
        if (this.holder.getSurface() == null) {
            // preview surface does not exist
            return;
        } else if (camera == null) {
            return;
        }

        // stop preview before making changes
        try {
            // Parameters must not change while a preview runs, so the preview is stopped first.
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {

            // Height and width are passed swapped. A 480x800 surface at ROTATION_0 therefore asks
            // for an 800x480 preview.
            applyPreviewSize(camera, h, w);

            camera.setPreviewDisplay(this.holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // One autofocus is triggered per size change, with the result delivered to
            // autoFocusCallback.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.d("DBG", "Error starting camera preview: " + e.getMessage());
        }
    }

}
