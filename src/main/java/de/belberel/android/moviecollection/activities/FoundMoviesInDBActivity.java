/*
 * Lists movies handed over in the "found_movies" extra and opens the edit screen for the one
 * tapped. onCreate reads the list, closes at once when it is missing or empty, turns each entry
 * into a MovieData, and gives both lists to one SearchResultAdapter, so a row position picks the
 * same entry in either list. Each options menu action ends the screen with RESULT_OK, and only
 * "add" sets the "show_add_popup" flag in the result. onStart and onStop report the screen to
 * EasyTracker.
 */
package de.belberel.android.moviecollection.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.EanCodeMapping;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.sorting.SortOrder;
import de.belberel.android.moviecollection.ui.adapter.SearchResultAdapter;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;

@SuppressLint("ShowToast")
public class FoundMoviesInDBActivity extends BaseMovieActivity {

    /**
     * Set once in onCreate, then read by the click handler by row position.
     */
    private List<EanCodeMapping> foundMovies;

    /**
     * Builds one MovieData per entry, in list order, so row i of the adapter is entry i; -1 and
     * null fill fields the entry does not provide, and every item gets the MOVIES list type id.
     */
    private List<MovieData> toMovieData(final List<EanCodeMapping> foundMovies, final int posterSize) {
        final List<MovieData> movieData = new ArrayList<MovieData>();
        // Only the poster path is kept: the adapter puts the image base URL for the poster size
        // in front of it.
        for (int i = 0; i < foundMovies.size(); i++) {
            final EanCodeMapping entry = foundMovies.get(i);
            final Movie movie = entry.getMovie();
            // A blank poster path gives null, so the adapter shows the no-cover image.
            movieData.add(new MovieData(entry.getTmdbId(), -1,
                    movie.getTitle(),
                    movie.getCustomTitle(), null, null, movie
                    .getReleaseDate(), StringUtil.isBlank(movie.getPosterPath()) ? null : movie.getPosterPath(), null, -1
                    , false, null, ListType.MOVIES.getId()));
        }
        return movieData;
    }

    @Override
    protected void onCreate (final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_found_entities_list);
        initToolbar();

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // A missing key yields null here, which the check below handles like an empty list.
        this.foundMovies = (List<EanCodeMapping>) bundle.getSerializable("found_movies");
        if (this.foundMovies == null || this.foundMovies.isEmpty()) {
            // No result is set, so the caller receives RESULT_CANCELED.
            finish();

        } else {
            // The shorter screen side divided by coverSizeDivider, rounded; for example a 1080 px
            // side and a divider of 4 give 270.
            final int posterSize = (int) Math.round(AppSettings.getScreenMinSide(getWindowManager())
                    / AppSettings.coverSizeDivider);
            final List<MovieData> loadedMovies = toMovieData(this.foundMovies, posterSize);

            final ListView listView = (ListView) findViewById(R.id.listView);
            final SearchResultAdapter itemSearchAdapter = new SearchResultAdapter(this,
                    R.layout.movie_search_list_item, loadedMovies, this.foundMovies);
            itemSearchAdapter.setPosterSize(posterSize);
            itemSearchAdapter.updateSectionIndexer(false, SortOrder.ASC);
            listView.setAdapter(itemSearchAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick (final AdapterView<?> adapterView, final View view, final int position, final long id) {
                    // loadedMovies was built in the same order as foundMovies, so the row position
                    // selects the matching entry.
                    final EanCodeMapping item = FoundMoviesInDBActivity.this.foundMovies.get(position);
                    // The debug line is built only when the log threshold admits DEBUG.
                    if (Threshold.reachesLimit(Log.DEBUG)) {
                        Log.d("FoundMoviesInDBActivity", "onClick -> title=" + item.getTitle() + " item=" + item.getTitle()
                                + " adapterView=" + adapterView.getClass() + " view=" + view.getClass()
                                + " position=" + position + " id=" + id);
                    }
                    final Intent intent = new Intent(FoundMoviesInDBActivity.this,
                            EditMovieDetailsActivity.class);
                    intent.putExtra("movie_details", item.getMovie());
                    startActivity(intent);
                }
            });

            // The subtitle shows how many movies were found.
            getSupportActionBar().setSubtitle(getString(R.string.actionbar_subtitle,
                    Integer.valueOf(this.foundMovies.size())));

            getSupportActionBar().setTitle(getString(R.string.title_activity_show_found_movies));
        }
    }

    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {

        getMenuInflater().inflate(R.menu.show_found_movies, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {

        switch (item.getItemId()) {
            // "Add" returns RESULT_OK with show_add_popup set to true.
            case R.id.action_add:
                final Intent intent = new Intent();
                intent.putExtra("show_add_popup", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.action_add_and_scan:
                // "Add and scan" returns RESULT_OK with an empty intent, so the flag is absent.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
        // Even after finish(), the item is still passed to the superclass, whose answer is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop () {

        super.onStop();
        // Croutons still queued are cancelled so none appear after this screen has stopped.
        Crouton.cancelAllCroutons();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
