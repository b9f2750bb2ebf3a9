/*
 * Fills a movie detail layout, waits until its backdrop and cover images have settled, then
 * captures the screen view as a JPEG in the temp directory and returns the file path. onCreate
 * reads the Movie extra, binds the views and sizes the cover and backdrop; onResume sets the texts
 * and starts both image loads. loadLatch starts at 2, one count per image. Each image counts down
 * once, whether it loads, fails, is cancelled or is never requested (imageSettled). The countdown
 * that reaches zero calls saveScreenshot, which sets the result and finishes.
 */
package de.belberel.android.moviecollection.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.converter.StringSetConverter;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.backup.StorageDirs;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.LayoutUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ScreenshotActivity extends BaseMovieActivity {
  private Movie movie = null;
  private TextView titleView;
  private TextView yearView;
  private TextView yearHeaderView;
  private TextView descriptionView;
  private TextView descriptionHeaderView;
  private TextView ratingView;
  private TextView durationView;
  private TextView durationHeaderView;
  private TextView genreView;
  private TextView genreHeaderView;
  private DisplayImageOptions displayOptions;
  private View screenView;
  private ImageView backdropView;
  private ImageView coverView;
  /**
   * A count of 2 stands for the backdrop and the cover. In onResume each image takes exactly one
   * path that counts down: either the listener or an imageSettled call.
   */
  private final CountDownLatch loadLatch = new CountDownLatch(2);

  private final com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
    @Override
    public void onLoadingStarted(String s, View view) {

    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
      // Whichever callback brings the count to zero saves the screenshot. Because failed and
      // cancelled loads follow the same rule, a broken image still lets the capture happen.
      // onLoadingStarted does not count.
      loadLatch.countDown();
      if (loadLatch.getCount() == 0) {
        saveScreenshot();
      }
    }

    @Override
    public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
      loadLatch.countDown();
      if (loadLatch.getCount() == 0) {
        saveScreenshot();
      }
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
      loadLatch.countDown();
      if (loadLatch.getCount() == 0) {
        saveScreenshot();
      }
    }
  };

  /**
   * Counts down for an image whose load is not started; the screenshot is saved at zero, as the
   * listener does for the loaded ones.
   */
  private void imageSettled() {
    loadLatch.countDown();
    if (loadLatch.getCount() == 0) {
      saveScreenshot();
    }
  }

  private void saveScreenshot() {
    // The file name carries the current time in milliseconds, so repeated captures do not
    // overwrite each other.
    final Bitmap screenshot = LayoutUtils.captureView(this, screenView);
    final String imagePath = StorageDirs.getTmpDir() + File.separator +
        "screenshot_" + System.currentTimeMillis() + ".jpeg";
    File imageFile = new File(imagePath);
    OutputStream fout = null;
    try {
      fout = new FileOutputStream(imageFile);
      // Written as JPEG at quality 90.
      screenshot.compress(Bitmap.CompressFormat.JPEG, 90, fout);
      fout.flush();
      fout.close();
      // The result carries the plain file path under "image_uri".
      setResult(RESULT_OK, new Intent().putExtra("image_uri", imagePath));
    } catch (FileNotFoundException ex) {
      ex.printStackTrace();
      // On any write failure the caller gets RESULT_CANCELED; finish below runs in both cases.
      setResult(RESULT_CANCELED);
    } catch (IOException ex) {
      ex.printStackTrace();
      setResult(RESULT_CANCELED);
    } finally {
      // Covers the case where compress or flush throws before the close in the try block. After a
      // normal close, a second close of a FileOutputStream has no effect.
      if (fout != null) {
        try {
          fout.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.screenshot_movie_details_fancy);

    // When the movie is missing the activity cancels and finishes. A finish from onCreate skips
    // onResume, so onResume can rely on movie being set.
    movie = (Movie) getIntent().getExtras().getSerializable("show_movie_details");
    if (movie == null) {
      setResult(RESULT_CANCELED);
      finish();
    }
    else {
      screenView = findViewById(R.id.screen);
      titleView = (TextView) findViewById(R.id.txtDetailTitle);
      yearHeaderView = (TextView) findViewById(R.id.txtDetailYearHeader);
      yearView = (TextView) findViewById(R.id.txtDetailYear);
      durationHeaderView = (TextView) findViewById(R.id.txtDetailDurationHeader);
      durationView = (TextView) findViewById(R.id.txtDetailDuration);
      genreHeaderView = (TextView) findViewById(R.id.txtDetailGenreHeader);
      genreView = (TextView) findViewById(R.id.txtDetailGenre);
      descriptionHeaderView = (TextView) findViewById(R.id.txtDetailDescriptionHeader);
      descriptionView = (TextView) findViewById(R.id.txtDetailDescription);
      ratingView = (TextView) findViewById(R.id.txtDetailRating);
      backdropView = (ImageView) findViewById(R.id.imgBackdrop);
      coverView = (ImageView) findViewById(R.id.imgDetailCover);

      // Uses italic for the title, light for values, and regular for headers and the rating.
      if (AppSettings.useRobotoFont) {
        FontCache.apply(FontCache.getItalic(ScreenshotActivity.this), titleView);
        FontCache.apply(FontCache.getLight(ScreenshotActivity.this),
            yearView, durationView, genreView, descriptionView);
        FontCache.apply(FontCache.getRegular(ScreenshotActivity.this),
            yearHeaderView, durationHeaderView, genreHeaderView, descriptionHeaderView, ratingView);
      }

      // Images are decoded as RGB_565 and are not kept in the memory or disk cache.
      displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false)
          .cacheOnDisk(false).build();
      int coverWidth = AppSettings.coverWidth;
      // The cover keeps a 1:1.45 aspect: a width of 200 gives Math.round(290.0) = 290.
      int coverHeight = (int) Math.round(coverWidth * 1.45);

      android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) coverView
          .getLayoutParams();
      params.width = coverWidth;
      params.height = coverHeight;
      coverView.setLayoutParams(params);

      android.widget.FrameLayout.LayoutParams backdropParams = (android.widget.FrameLayout.LayoutParams) backdropView
          .getLayoutParams();
      // The backdrop height is taken from the thumbnail width setting.
      backdropParams.height = AppSettings.thumbWidth;
      backdropView.setLayoutParams(backdropParams);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // setup movie title "<Title> (<origTitle>) #<custId>"
    if (AppSettings.defaultEnabled) {
      // With defaultEnabled and a custom title, the custom title is followed by the original in
      // small grey on a second line; otherwise a single title is shown. A custom id of 0 or more
      // is appended in grey, so custom title "X", title "Y" and id 7 render as "X<br>(Y) #7".
      titleView.setText(Html.fromHtml(
          (TextUtils.isEmpty(movie.getCustomTitle()) ? movie.getTitle() : movie.getCustomTitle() +
              "<br><font color=\"" + getResources().getColor(R.color.grey) + "\"><small>(" +
              movie.getTitle() + ")</small></font>") +
          (movie.getCustomId() != null && movie.getCustomId() >= 0 ?
              "&nbsp;&nbsp;&nbsp;<font color=\"" + getResources().getColor(R.color.grey) +
                  "\"><small>#" + movie.getCustomId() + "</small></font>" : "")));
    }
    else {
      // Show the customized title and the id
      titleView.setText(Html.fromHtml(
          (TextUtils.isEmpty(movie.getCustomTitle()) ? movie.getTitle() : movie.getCustomTitle()) +
              (movie.getCustomId() != null && movie.getCustomId() >= 0 ?
                  "&nbsp;&nbsp;&nbsp;<font color=\"" + getResources().getColor(R.color.grey) +
                      "\"><small>#" + movie.getCustomId() + "</small></font>" : "")));
    }

    // movie duration & release year
    if ((movie.getDuration() != null && movie.getDuration() > 0) ||
        (movie.getReleaseDateYear() != null)) {
      // The block runs if at least one value exists. A missing value gets null text while its view
      // stays visible, so only when both are missing are all four views hidden.
      durationView.setText((movie.getDuration() != null && movie.getDuration() > 0 ?
          getString(R.string.prefix_duration, movie.getDuration()) : null));
      yearView.setText((movie.getReleaseDateYear() != null)
          ? getString(R.string.prefix_release_date, movie.getReleaseDateYear())
          : null);
    }
    else {
      yearView.setVisibility(View.GONE);
      yearHeaderView.setVisibility(View.GONE);
      durationView.setVisibility(View.GONE);
      durationHeaderView.setVisibility(View.GONE);
    }
    // movie rating
    if (ratingView != null) {
      // A null rating prints as 0.0, using the default locale's decimal separator.
      ratingView.setText(String.format(Locale.getDefault(), "%.1f",
          (movie.getRating() == null ? 0.0 : movie.getRating())));
    }
    // movie genre(s)
    FormatUtil.setTextOrHide(genreView, genreHeaderView, movie.getGenres(), movie.getGenres());
    // movie description
    FormatUtil.setTextOrHide(descriptionView, descriptionHeaderView, movie.getDescription(), movie.getDescription());
    // Load the backdrop image
    final Set<String> backdropFilePaths =
        StringSetConverter.fromStorageString(movie.getBackdropPath());
    // Only the first path of the stored set is used. An empty or null set, or an unresolved URL,
    // counts the backdrop down at once so the latch can still reach zero.
    if (backdropFilePaths != null && !backdropFilePaths.isEmpty()) {
      String backdropUri = MCContext.getMediaRepository().getBackdropUrl(backdropFilePaths.iterator()
          .next(), false, ScreenshotActivity.this);
      if (backdropUri != null) {
        imageLoader.displayImage(backdropUri, backdropView, displayOptions, imageLoadListener);
      } else {
        imageSettled();
      }
    } else {
      imageSettled();
    }
    // Load the cover
    String coverUri = null;
    boolean coverIsFile = movie.isPosterFilePath();
    if (coverIsFile) {
      coverUri = movie.getPosterPathToFile();
    }
    else {
      coverUri = MCContext.getMediaRepository().getPosterUrl(
              movie.getPosterPath(), ScreenshotActivity.this);
    }
    int coverWidth = AppSettings.coverWidth;
    if (coverUri != null) {
      imageLoader.displayImage(coverIsFile ? "file://" + coverUri : coverUri, coverView,
          displayOptions, imageLoadListener);
    }
    else {
      // With no cover URI a placeholder sized for coverWidth is set as background, and the cover
      // counts down immediately.
      coverView.setBackgroundResource(AppSettings.getNoCoverResId(coverWidth));
      imageSettled();
    }
  }

}
