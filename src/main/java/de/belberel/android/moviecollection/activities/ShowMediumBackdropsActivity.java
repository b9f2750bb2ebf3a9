/*
 * Lists the backdrops from the "image_result" extra in a selectable list and returns the ones the
 * user picks. Rows whose file path occurs in the "image_choosen_backdrops" string start out
 * selected. Apply with an empty selection shows an alert and keeps the list open; cancel returns
 * RESULT_CANCELED.
 */
package de.belberel.android.moviecollection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.net.tmdb.model.ImageInfo;
import de.belberel.android.moviecollection.net.tmdb.model.MovieImagesResult;
import de.belberel.android.moviecollection.ui.adapter.SelectableMovieAdapter;
import de.belberel.android.moviecollection.util.AppSettings;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Activity to show medium sized backdrop images in a listview.
 * 
 */
public class ShowMediumBackdropsActivity extends BaseMovieActivity {
  private ListView listView;
  private List<ImageInfo> backdrops;
  private SelectableMovieAdapter backdropAdapter;
  private String chosenBackdrops;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_show_medium_backdrops);
    initToolbar();

    MovieImagesResult result = (MovieImagesResult) getIntent()
        .getSerializableExtra("image_result");
    if (getIntent().hasExtra("image_choosen_backdrops")) {
      chosenBackdrops = getIntent().getStringExtra("image_choosen_backdrops");
    }

    backdrops = result.getBackdrops();
    listView = (ListView) findViewById(R.id.listViewMediumBackdrops);
    // Each row is as wide as the smaller screen side.
    int listItemWidth = AppSettings.getScreenMinSide(getWindowManager());
    String backdropBaseUrl = getImageUrlProvider().getBackdropBaseUrl(false, this);
    SparseBooleanArray selections = new SparseBooleanArray(backdrops.size());
    if (!TextUtils.isEmpty(chosenBackdrops)) {
      for (int i = 0; i < backdrops.size(); i++) {
        // Preselection is a substring test on the string: if it contains "/b.jpg", a backdrop
        // whose path is "/b.jpg" is preselected at its index.
        if (chosenBackdrops.contains(backdrops.get(i).getFilePath())) {
          selections.put(i, true);
        }
      }
    }

    // The adapter gets the preselected positions and owns the selection from here on; apply reads
    // the selection back from it.
    backdropAdapter = new SelectableMovieAdapter(this, R.layout.item_list_backdrop, backdrops,
        selections, listItemWidth, backdropBaseUrl);
    listView.setAdapter(backdropAdapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.backdrop_selection, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.action_cancel: {
        setResult(RESULT_CANCELED);
        finish();
        result = true;
        break;
      }
      case R.id.action_apply: {
        Set<ImageInfo> selectedBackdrops = backdropAdapter.getSelectedItems();
        // A null or empty selection only shows the alert, and the activity stays open.
        if (selectedBackdrops == null || selectedBackdrops.isEmpty()) {
          showCrouton(R.string.toast_no_backdrops_selected, Style.ALERT);
        }
        else {
          Intent intent = new Intent();
          // The cast requires the adapter's Set to be Serializable, or the intent cannot carry it.
          intent.putExtra("selected_backdrops", (Serializable) selectedBackdrops);
          setResult(RESULT_OK, intent);
          finish();
        }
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
