/*
 * Shared cover-editing behaviour for movie activities: it sizes the cover view, wires the gallery
 * and camera buttons, and turns a picked or captured picture into a cropped poster file. Both the
 * gallery and camera paths end in cropImage. That method either hands off to an external crop
 * activity or crops in-process, and every result comes back through onActivityResult, dispatched
 * by request code. Online covers and backdrops are fetched with an ImageLoadTask and shown in a
 * selection activity, whose choice reaches the subclass through onCoverSelected or
 * onBackdropsSelected. tmpImageFile is the state shared between starting an intent and handling
 * its result.
 */
package de.belberel.android.moviecollection.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.image.BitmapUtils;
import de.belberel.android.network.NetworkUtils;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.backup.StorageDirs;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.tasks.ImageLoadTask;
import de.belberel.android.moviecollection.net.tmdb.model.ImageInfo;
import de.belberel.android.moviecollection.net.tmdb.model.MovieImagesResult;
import de.belberel.android.moviecollection.util.AppSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

public abstract class BaseCoverEditActivity extends BaseMovieActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; a successful
     * result with any other code is forwarded to the parent class.
     */
    protected static final int RESULT_OVERRIDE = 123;
    protected static final int RESULT_BACKDROPS = 124;
    protected static final int RESULT_CROP_IMAGE = 480;
    private static final int RESULT_PICK_IMAGE = 402;
    private static final int RESULT_CAPTURE_IMAGE = 430;
    /**
     * Matched in onRequestPermissionsResult to recognise the camera permission answer.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 5;

    /**
     * Built by setupCoverView, so it stays null until that method has run.
     */
    protected DisplayImageOptions imageOptions;

    protected ImageView coverView;

    /**
     * The fetch currently running, kept so the next loadMediumImages call can cancel it.
     */
    private ImageLoadTask coverLoadTask;

    /**
     * File the camera app, the crop app or the in-process crop writes into. It is set before an
     * intent starts and read when the result arrives, and a cancelled pick, capture or crop sets
     * it to null.
     */
    protected File tmpImageFile = null;

    /**
     * Receives the non-empty selected_cover_path returned by the cover selection screen.
     */
    public abstract void onCoverSelected(String path);

    /**
     * Called only with a non-null, non-empty set.
     */
    public abstract void onBackdropsSelected(Set<ImageInfo> detail_images);

    /**
     * If the crop app wrote nothing to tmpImageFile, this falls back to a bitmap in the "data"
     * extra and saves it under a new temp path. When neither yields an existing file, an alert is
     * shown; on success tmpImageFile points to the cropped image.
     */
    private void handleCropResult(final Intent data) {
        final Bundle extras = data != null ? data.getExtras() : null;
        if (tmpImageFile == null || !tmpImageFile.exists()) {
            if (extras != null) {
                final Bitmap selectedImage = extras.getParcelable("data");
                if (selectedImage != null) {
                    final String path =
                        BitmapUtils.saveBitmap(selectedImage, newCameraImagePath());
                    if (path != null) {
                        tmpImageFile = new File(path);
                    }
                }
            }
        }
        if (tmpImageFile == null || !tmpImageFile.exists()) {
            de.keyboardsurfer.android.widget.crouton.Crouton.makeText(this, R.string.toast_no_movie_images_found, Style.ALERT).show();
        }
    }

    /**
     * Returns true when an external crop was started or the in-process fallback saved a file. It
     * returns false for a null URI, or when decoding or saving fails.
     */
    private boolean cropImage(final Uri imageUri) {
        AppSettings.getScreenMinSide(getWindowManager());
        final int crop = AppSettings.coverHeight;
        // Width matching the cover ratio of 1 to 1.45; a coverHeight of 290 gives round(200.0) =
        // 200, so the crop aspect is 200:290.
        final int crop2 = (int) Math.round(crop / 1.45);
        if (imageUri != null) {
            try {
                // try to find a crop app
                final Intent cropIntent = new Intent("com.android.camera.action.CROP");

                cropIntent.setDataAndType(imageUri, "image/*");
                cropIntent.putExtra("crop", "true");
                cropIntent.putExtra("aspectX", crop2);
                cropIntent.putExtra("aspectY", crop);
                // A fresh output file is set before launching, so handleCropResult can tell
                // whether the crop app wrote it.
                tmpImageFile = new File(newCameraImagePath());
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpImageFile));
                startActivityForResult(cropIntent, RESULT_CROP_IMAGE);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e("BaseEditActivity", "crop image activity not exists", e);
                try {
                    Bitmap bitmap =
                        BitmapUtils.decodeSampledBitmapFromUri(crop2, crop, imageUri, this);
                    if (bitmap != null) {
                        Log.d("BaseEditActivity",
                            "got decoded image:" + bitmap.getWidth() + "x" + bitmap.getHeight());
                        // Center crop on each axis that is too large. With crop2 200 and crop 290,
                        // a 300x400 bitmap is cut at offset (50, 55) to 200x290; a side already
                        // small enough keeps offset 0 and its own length.
                        if (bitmap.getWidth() > crop2 || bitmap.getHeight() > crop) {
                            bitmap = Bitmap.createBitmap(bitmap,
                                bitmap.getWidth() > crop2 ? (bitmap.getWidth() - crop2) / 2 : 0,
                                bitmap.getHeight() > crop ? (bitmap.getHeight() - crop) / 2 : 0,
                                Math.min(crop2, bitmap.getWidth()),
                                Math.min(crop, bitmap.getHeight()));
                            Log.d("BaseEditActivity",
                                "resized image:" + bitmap.getWidth() + "x" + bitmap.getHeight());
                        }
                        // Saved under a new timestamped temp path, and that file becomes
                        // tmpImageFile.
                        final String path =
                            BitmapUtils.saveBitmap(bitmap, newCameraImagePath());
                        if (path != null) {
                            tmpImageFile = new File(path);
                            return true;
                        }
                    }
                } catch (FileNotFoundException e1) {
                    Log.e("BaseEditActivity", "File not found", e1);
                } catch (IOException e1) {
                    Log.e("BaseEditActivity", "Error during decode input stream", e1);
                }
            }
        }
        return false;
    }

    /**
     * The caller guarantees data is non-null. A null getData makes cropImage return false, which
     * shows the alert.
     */
    private void handlePickImageResult(final Intent data) {
        final Uri imageUri = data.getData();
        Log.d("BaseEditActivity", "handlePickImageResult: image choosen:" + imageUri);
        if (!cropImage(imageUri)) {
            de.keyboardsurfer.android.widget.crouton.Crouton.makeText(this, R.string.toast_no_movie_images_found, Style.ALERT).show();
        }
    }

    /**
     * The intent data is ignored, because the camera wrote into tmpImageFile as set by
     * captureImage. When that file is absent nothing happens and no alert is shown.
     */
    private void handleCaptureImageResult(final Intent data) {
        if (tmpImageFile != null && tmpImageFile.exists()) {
            Log.d("BaseEditActivity",
                "handleCaptureImageResult: captured image already written" +
                    tmpImageFile.getAbsolutePath());
            // The captured file becomes the crop input; cropImage then points tmpImageFile at a
            // new output path.
            cropImage(Uri.fromFile(tmpImageFile));
        }
    }

    /**
     * Timestamped .jpg path in the captured-poster directory; two calls within the same
     * millisecond give the same path.
     */
    protected static final String newImagePath() {
        return StorageDirs.getCapturedPosterDir() + System.currentTimeMillis() + ".jpg";
    }

    /**
     * When Android reports that a rationale should be shown, an indefinite Snackbar waits for OK
     * before asking; otherwise the request is made at once. Either way the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.CAMERA)) {
            Snackbar.make(croutonAnchor, R.string.toast_need_camera_permissions, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(BaseCoverEditActivity.this,
                            new String[] { Manifest.permission.CAMERA },
                            PERMISSION_REQUEST_CAMERA);
                    }
                }).show();

        } else {
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.CAMERA },
                PERMISSION_REQUEST_CAMERA);
        }
    }

    private void pickImageFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);

        pickIntent.setType("image/*");
        try {
            startActivityForResult(pickIntent, RESULT_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            // Shown when no app can handle ACTION_PICK for images.
            de.keyboardsurfer.android.widget.crouton.Crouton.showText(this, R.string.toast_no_image_picker_installed, Style.ALERT);
        }
    }

    private void captureImage() {
        Intent pictureIntent = new
            Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The target file is created up front so EXTRA_OUTPUT points to it. If creating it fails,
        // an alert is shown but the capture intent is still launched.
        tmpImageFile = new File(newCameraImagePath());
        if (!tmpImageFile.exists()) {
            try {
                tmpImageFile.createNewFile();
            } catch (IOException e) {
                de.keyboardsurfer.android.widget.crouton.Crouton.showText(this, R.string.toast_no_camera_app_installed, Style.ALERT);
            }
        }
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
            Uri.fromFile(tmpImageFile));
        try {
            // A missing camera app is only logged here.
            startActivityForResult(pictureIntent, RESULT_CAPTURE_IMAGE);
        } catch (ActivityNotFoundException e) {
            Log.e("BaseEditActivity", "Error", e);
        }
    }

    /**
     * Timestamped .jpg path in the temp directory, used for camera output and crop results; calls
     * within one millisecond collide.
     */
    private static final String newCameraImagePath() {
        return StorageDirs.getTmpDir() + System.currentTimeMillis() + ".jpg";

    }

    /**
     * Must run after the layout holding imgDetailCover is set. Height is width times 1.45, so a
     * width of 200 gives a height of 290. In landscape, the width comes from
     * getPortraitColumnWidthFromScreen.
     */
    protected void setupCoverView() {
        final boolean isPortrait =
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final int coverWidth = isPortrait
                ? AppSettings.coverWidth
                : AppSettings.getPortraitColumnWidthFromScreen(getWindowManager());
        final int coverHeight = (int) Math.round(coverWidth * 1.45);
        int noCoverResId = AppSettings.getNoCoverResId(coverWidth);
        // RGB_565 drops alpha and uses two bytes per pixel. Memory and disk caching are both off,
        // so each display loads from the source again.
        imageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
            .showImageOnLoading(AppSettings.getLoadingCoverResId(coverWidth)).showImageOnFail(noCoverResId).showImageForEmptyUri(noCoverResId)
            .cacheInMemory(false).cacheOnDisk(false).build();

        // The layout must contain imgDetailCover, or getLayoutParams below fails on null.
        coverView = (ImageView) findViewById(R.id.imgDetailCover);

        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = coverWidth;
        lp.height = coverHeight;
        coverView.setLayoutParams(lp);

        findViewById(R.id.imgDetailCoverEditGalleryIcon).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickImageFromGallery();
                }
            });

        findViewById(R.id.imgDetailCoverEditCameraIcon).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Permission is checked on every click. If it is missing, the capture starts
                    // later from onRequestPermissionsResult, once the permission has been granted.
                    if (ActivityCompat.checkSelfPermission(BaseCoverEditActivity.this,
                        Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                        requestCameraPermission();
                    } else {
                        captureImage();
                    }
                }
            });
    }

    public void loadMediumImages(final Medium medium, final ImageLoadTask.ImageType imageType, final Integer... tmdbIds) {
        // The earlier fetch is cancelled first, so only the latest request can open a selection
        // screen.
        if (coverLoadTask != null) {
            coverLoadTask.cancel(true);
        }

        // Without Wi-Fi or mobile data, only an alert is shown, and the cancelled task stays in
        // coverLoadTask.
        if (!NetworkUtils.isWifiConnected(this) && !NetworkUtils.isMobileConnected(this)) {
            showCrouton(R.string.toast_no_internet_connection, Style.ALERT);
        } else {
            coverLoadTask = new ImageLoadTask(BaseCoverEditActivity.this, imageType) {
                @Override
                public void onImageLoaded(MovieImagesResult result) {
                    if (result != null) {
                        switch (imageType) {
                            case MOVIE_COVER:
                            case SERIES_COVER:
                            case SEASON_COVER:
                                // All three cover types share one selection screen, which gets the
                                // result under "movie_images".
                                if (!result.getPosters().isEmpty()) {
                                    final Intent intent =
                                        new Intent(BaseCoverEditActivity.this,
                                            ShowMediumCoversActivity.class);
                                    intent.putExtra("movie_images", result);
                                    BaseCoverEditActivity.this.startActivityForResult(intent,
                                        RESULT_OVERRIDE);
                                    // Returning here skips the "no images found" alert at the end.
                                    return;
                                }
                                break;
                            case MOVIE_BACKDROP:
                                if (!result.getBackdrops().isEmpty()) {
                                    final Intent intent =
                                        new Intent(BaseCoverEditActivity.this,
                                            ShowMediumBackdropsActivity.class);
                                    intent.putExtra("image_result", result);
                                    // For MOVIE_BACKDROP, medium must be null or a Movie, because
                                    // the cast throws for any other type. The current backdrop
                                    // path is passed so the screen can mark it.
                                    if (medium != null &&
                                        !TextUtils.isEmpty(Movie.class.cast(medium).getBackdropPath())) {
                                        intent.putExtra("image_choosen_backdrops",
                                            Movie.class.cast(medium).getBackdropPath());
                                    }
                                    BaseCoverEditActivity.this.startActivityForResult(intent,
                                        RESULT_BACKDROPS);
                                    return;
                                }
                                break;
                        }
                    }

                    // Reached when the result is null, the matching list is empty, or the image
                    // type has no case above.
                    de.keyboardsurfer.android.widget.crouton.Crouton.makeText(BaseCoverEditActivity.this,
                        R.string.toast_no_movie_images_found, Style.ALERT).show();
                }
            };
            coverLoadTask.execute(tmdbIds);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_OVERRIDE:
                    // For cover and backdrop results, data must be non-null here.
                    final String poster_path = data.getStringExtra("selected_cover_path");
                    if (!TextUtils.isEmpty(poster_path)) {
                        onCoverSelected(poster_path);
                    }
                    break;
                case RESULT_BACKDROPS:
                    if (data.hasExtra("selected_backdrops")) {
                        // The unchecked cast relies on the backdrop screen putting a Serializable
                        // Set of ImageInfo under "selected_backdrops".
                        @SuppressWarnings("unchecked")
                        final Set<ImageInfo> backdrops =
                            (Set<ImageInfo>) data.getExtras().getSerializable("selected_backdrops");
                        if (backdrops != null && !backdrops.isEmpty()) {
                            onBackdropsSelected(backdrops);
                        }
                    }
                    break;
                case RESULT_PICK_IMAGE:
                    if (data != null) {
                        handlePickImageResult(data);
                    }
                    break;
                case RESULT_CAPTURE_IMAGE:
                    // data may be null; the handler does not use it.
                    handleCaptureImageResult(data);
                    break;
                case RESULT_CROP_IMAGE:
                    handleCropResult(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // A result that is not OK is handled only for the three image request codes; other
            // codes receive nothing.
            switch (requestCode) {
                case RESULT_PICK_IMAGE:
                case RESULT_CAPTURE_IMAGE:
                case RESULT_CROP_IMAGE:
                    Log.w("BaseEditActivity",
                        "onActivityResult: result code is not OK. requestCode=" + requestCode);
                    if (tmpImageFile != null) {
                        tmpImageFile = null;
                    }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // Exactly one grant is expected because one permission was requested. An empty array,
            // as returned for an interrupted request, counts as denied.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureImage();
            } else {
                showCrouton(R.string.toast_missing_camera_permissions, Style.ALERT);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is stored under tmp_image_path only when a temp file is set.
        if (tmpImageFile != null) {
            outState.putString("tmp_image_path", tmpImageFile.getAbsolutePath());
        }
    }

}
