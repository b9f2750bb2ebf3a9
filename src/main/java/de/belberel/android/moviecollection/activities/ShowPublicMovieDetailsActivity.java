/*
 * Shows a movie from a public list in the fancy layout and offers two own actions: adding it to a
 * list and sharing a screenshot. On creation the movie is refreshed through reloadIfStale(true),
 * but only when it has a TMDb id and a Wi-Fi or mobile connection is up. The screenshot flow uses
 * ShowMovieDetailsActivity's request code and handles the result the same way: a non-empty
 * image_uri is shared, and anything else shows an alert crouton.
 */
package de.belberel.android.moviecollection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.network.NetworkUtils;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.util.ImageLoaderHelper;
import de.belberel.android.moviecollection.util.MovieListActions;
import de.belberel.android.moviecollection.util.ShareHelper;

public class ShowPublicMovieDetailsActivity extends BaseMovieDetailsActivity {

    /**
     * Read once in onCreate and passed to MovieListActions.addMovieToChosenList whenever the movie
     * is added.
     */
    private boolean askForDestination;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_movie_details_fancy;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ShowMovieDetailsActivity.INTENT_GET_SCREENSHOT) {
            if ((resultCode == RESULT_OK) && (data != null)
                    && (data.hasExtra("image_uri"))) {
                final String uri = data.getStringExtra("image_uri");
                if (!TextUtils.isEmpty(uri)) {
                    ShareHelper.shareMovie(uri, getMovie(), this);
                    return;
                }
            }
            showCrouton(R.string.toast_could_not_create_screenshot,
                    Style.ALERT);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.TRUE.equals turns a missing or null extra into false. However, getExtras()
        // itself must be non-null, so the starting intent needs at least one extra.
        askForDestination = Boolean.TRUE.equals((Boolean) getIntent().getExtras().getSerializable("ask_for_destination"));
        imageLoader = ImageLoaderHelper.getDiskLoader(this);
        if (getMovie().hasTmdbId()) {
            if (NetworkUtils.isWifiConnected(this) || NetworkUtils.isMobileConnected(this)) {
                reloadIfStale(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.show_public_movie_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean methodResult = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_add_to_list:
                MovieListActions.addMovieToChosenList(this, getMovie(), askForDestination);
                // After adding, the shared mediums are cleared unless the current list is a public
                // one, which keeps what it has loaded.
                if (!CurrentMediumList.getInstance().isPublicList()) {
                    CurrentMediumList.clearMediums();
                }
                break;
            case R.id.action_recomend_movie:
                intent = new Intent(this, ScreenshotActivity.class);
                intent.putExtra("show_movie_details", getMovie());
                startActivityForResult(intent, ShowMovieDetailsActivity.INTENT_GET_SCREENSHOT);
                break;
            default:
                methodResult = super.onOptionsItemSelected(item);
        }
        return methodResult;
    }

}
