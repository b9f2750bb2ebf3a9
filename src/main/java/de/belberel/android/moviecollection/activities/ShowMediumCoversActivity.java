/*
 * Shows the posters from the "movie_images" extra in a grid and returns the file path of the one
 * the user taps. Portrait uses 2 columns over the smaller screen side and landscape uses 3 over
 * the larger one. The poster size requested from the image provider is derived from that column
 * width.
 */
package de.belberel.android.moviecollection.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.analytics.tracking.android.EasyTracker;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.net.tmdb.model.ImageInfo;
import de.belberel.android.moviecollection.net.tmdb.model.MovieImagesResult;
import de.belberel.android.moviecollection.ui.adapter.MovieCoverGridAdapter;
import de.belberel.android.moviecollection.util.AppSettings;

import java.util.List;

/**
 * Activity to show medium sized cover images in a grid. A click on a cover returns its path.
 */
public class ShowMediumCoversActivity extends BaseMovieActivity {
	private GridView gridView;
	private List<ImageInfo> covers;
  private final int portraitColumns = 2;
  private final int landscapeColumns = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_movie_covers);
    initToolbar();

		final MovieImagesResult result = (MovieImagesResult) getIntent().getSerializableExtra(
				"movie_images");
		covers = result.getPosters();
		gridView = (GridView) findViewById(R.id.gridViewMovieCovers);
    int columns;
    int width;

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      columns = portraitColumns;
      // Each column gets an equal share of the screen: a 1080 px short side gives 540 px in
      // portrait, and a 1920 px long side gives 640 px in landscape.
      width = AppSettings.getScreenMinSide(getWindowManager()) / 2;
    }
    else {
      columns = landscapeColumns;
      width = AppSettings.getScreenMaxSide(getWindowManager()) / 3;
    }

    // Picks a poster size for (int)(width / 1.5), e.g. 360 for a 540 px column, then prepends the
    // configuration's "base_url" to form the image base URL.
    String gridBaseUrl = getImageUrlProvider().findSizeForWidth(
        getImageUrlProvider().getConfiguration().getPosterSizes(), (int) (width / 1.5));
    gridBaseUrl = getImageUrlProvider().getConfiguration().getParameter("base_url") + gridBaseUrl;

    gridView.setNumColumns(columns);
    // The adapter receives the same poster list as covers, so grid positions match list indices in
    // the click handler.
    gridView.setAdapter(new MovieCoverGridAdapter(this, R.layout.item_medium_list,
        result.getPosters(), width, gridBaseUrl));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Intent intent = new Intent();
				// A position outside the list leaves the activity open without setting a result.
				if (covers.size() > position) {
					intent.putExtra("selected_cover_path", covers.get(position).getFilePath());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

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
