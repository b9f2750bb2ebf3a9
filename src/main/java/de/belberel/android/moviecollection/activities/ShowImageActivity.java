package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.analytics.tracking.android.EasyTracker;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.tasks.ImageDownloaderTask;
import de.belberel.android.moviecollection.tasks.TaskRegistry;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.ImageLoader;
import de.belberel.android.moviecollection.util.ImageLoaderHelper;
import de.belberel.android.moviecollection.util.LayoutUtils;

/**
 * Activity that is used to show an image in fullscreen mode. The image can be
 * a local image or an online image. The image can be zoomed in and out.
 */
public class ShowImageActivity extends BaseMovieActivity {
  private ImageView imageView;
  private String imagePath;
  private uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher;
  private ImageLoader imageLoader2;
  private DisplayImageOptions displayOptions;
  private boolean landscape = false;
  /**
   * The attacher fits the image to the screen only when it is told that the loader has set one,
   * the loaded image or the placeholder for a failed load.
   */
  private final SimpleImageLoadingListener fitToScreen = new SimpleImageLoadingListener() {
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
      if (photoViewAttacher != null) {
        photoViewAttacher.update();
      }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
      onLoadingComplete(imageUri, view, null);
    }
  };

  /**
   * Resolve the path to use it as a complete image uri.
   *
   * @param imagePath
   *          The image path.
   * @return the resolved image uri
   */
  private String resolveImageUrl(final String imagePath) {
    // In landscape the path is resolved as a backdrop URL. In portrait it is appended to the base
    // URL sized for the screen's shorter side.
    String imageUrl = landscape ?
      getImageUrlProvider().getBackdropUrl(imagePath, !landscape, ShowImageActivity.this)
        : getImageUrlProvider().getPosterUrlForWidth(AppSettings.getScreenMinSide(getWindowManager())) + imagePath;
    return imageUrl;
  }

  @SuppressLint("NewApi")
  private void setupImageView() {
    setupToolbar(false);
    // make the actionbar transparent
    toolbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
        R.color.transparent_twenty)));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      AppBarLayout.LayoutParams layoutParams =
          (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
      layoutParams.height += LayoutUtils.getStatusBarHeight(this);
      toolbar.setLayoutParams(layoutParams);
      toolbar.setPadding(0, LayoutUtils.getStatusBarHeight(this), 0, 0);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If neither extra is present, landscape stays false.
    if (getIntent().getExtras().containsKey("show_in_landscape")) {
      landscape = true;
    }
    else if (getIntent().getExtras().containsKey("show_in_portrait")) {
      landscape = false;
    }

    setContentView(R.layout.activity_show_image_new);

    setupImageView();
    applyTransparentStatusBar();

    imageLoader2 = ImageLoaderHelper.getDiskLoader(this);

    // Either a local path starting with "file:" or a remote path relative to the image base URL.
    imagePath = getIntent().getExtras().getString("image_path");

    if (imagePath == null) {
      finish();
    }
    else {
      // Loading and failure placeholders are sized for the screen's shorter side.
      int noCoverResId = AppSettings.getNoCoverResId(AppSettings.getScreenMinSide(getWindowManager()));
      displayOptions = new DisplayImageOptions.Builder()
          .bitmapConfig(Bitmap.Config.RGB_565)
          .showImageOnFail(noCoverResId)
          .showImageForEmptyUri(noCoverResId)
          .cacheInMemory(false)
          .cacheOnDisk(true)
          .build();

      imageView = (ImageView) findViewById(R.id.imageToShowInFullScreen);
      photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(imageView);

      // Re-binds this activity to a task registered as "ImageDownloaderTask". The download action
      // and onDestroy use the same key.
      TaskRegistry.getInstance().attachTask("ImageDownloaderTask", this);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The download action is offered only for remote images.
    if (imagePath != null && !imagePath.startsWith("file:")) {
      getMenuInflater().inflate(R.menu.show_image_activity_menu, menu);
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detach this activity from any executing tasks that it may have triggered.
    TaskRegistry.getInstance().detachTask("ImageDownloaderTask");

    imageView = null;
    photoViewAttacher = null;
    imageLoader2 = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.action_download: {
        // get the original image Uri
        final String imageUri = getImageUrlProvider().getOriginalBaseUrl() + imagePath;

        // execute the download in a background task
        ImageDownloaderTask task = new ImageDownloaderTask(this);
        TaskRegistry.getInstance()
            .register("ImageDownloaderTask", task);
        // Passes both the full URL and the relative path to the task.
        task.execute(imageUri, imagePath);
        result = true;
        break;
      }
      default: {
        result = super.onOptionsItemSelected(item);
      }
    }

    return result;
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (imagePath.startsWith("file:")) {
      String localPath = imagePath.replace("file:", "");
      // Load the image from local scope
      imageLoader2.displayImage("file://" + localPath, imageView, displayOptions, fitToScreen);
    }
    else {
      // Resolve the image url and use the cached image file.
      imageLoader2.displayImage(resolveImageUrl(imagePath), imageView, displayOptions, fitToScreen);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }
}
