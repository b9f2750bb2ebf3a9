/*
 * Shows the movies of one collection in a grid sorted by release year and marks those the user
 * already owns in a movie list with a green check. onCreate reads the serialized "collection"
 * extra, sorts its movies, sizes the grid, builds listItems and starts loadOwnedMovies. The
 * background search matches movies by TMDB id, and onPostExecute then fills ownedMovies and
 * changes the tile icons. A tap uses the grid position as an index into collection.getMovies() and
 * opens the owned copy in ShowMovieDetailsActivity, or the collection movie in
 * ShowPublicMovieDetailsActivity. onResume reloads the adapter from listItems.
 */
package de.belberel.android.moviecollection.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.analytics.tracking.android.EasyTracker;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.db.dao.MovieDao;
import de.belberel.android.moviecollection.db.entities.Collection;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.MediumFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.sorting.ReleaseYearComparator;
import de.belberel.android.moviecollection.ui.adapter.MovieGridAdapter;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionActivity extends BaseMovieActivity {

    private GridView gridView;

    private int portraitColumns;
    private int landscapeColumns;

    private MovieGridAdapter adapter;
    private List<MovieData> listItems;

    private Collection collection;

    /**
     * Owned movies keyed by TMDB id; written only in onPostExecute on the UI thread and read by
     * the click handler.
     */
    private final SparseArray<Movie> ownedMovies = new SparseArray<>();

    /**
     * Clearing first means a new search does not keep matches from an earlier one.
     */
    private void loadOwnedMovies() {
        ownedMovies.clear();
        new AsyncTask<Collection, Integer, Object>() {

            // Uses the cached list entities or loads them from the database, then checks each
            // collection movie against the movie lists in order; it reads the collection field
            // rather than params.
            protected Object findOwnedMovies(Collection... params) {
                SparseArray<Movie> found = new SparseArray<>();
                List<ListEntity> lists = MCContext.getListEntities();
                if (lists == null) {
                    //lists not cached, load them from the database
                    lists = MCContext.getDatabase().getListDao().getAll();
                }

                if (lists != null) {
                    MovieDao movieDao = MCContext.getDatabase().getMovieDao();
                    for (Movie collectionMovie : collection.getMovies()) {
                        for (ListEntity list : lists) {
                            // Only lists of type MOVIES are searched; other list types are
                            // skipped.
                            if (list.getListType() != ListType.MOVIES.getId()) {
                                //only look up movie lists
                                continue;
                            }
                            Movie ownedMovie =
                                    movieDao.getMovieByTmdbId(collectionMovie.getTmdbId(), list.getListTableName());
                            if (ownedMovie != null) {
                                Log.d("CollectionActivity",
                                        "found owned collection movie: " + ownedMovie.getTitle());
                                ownedMovie.setSourceList(list);
                                found.put(ownedMovie.getTmdbId(), ownedMovie);
                                // The first list with a match wins, so a movie owned in two lists
                                // points to the earlier one as its source list.
                                break;
                            }
                        }
                    }
                }
                return found;
            }

            @Override
            protected Object doInBackground(Collection... params) {
                return findOwnedMovies(params);

            }

            @Override
            protected void onPostExecute(Object result) {
                @SuppressWarnings("unchecked")
                SparseArray<Movie> found = (SparseArray<Movie>)result;
                // For each owned movie, finds the tile with the same TMDB id by a linear search
                // and stops at the first match.
                for (int i = 0; i < found.size(); i++) {
                    Movie ownedMovie = found.valueAt(i);
                    ownedMovies.put(ownedMovie.getTmdbId(), ownedMovie);
                    for (MovieData listItem : listItems) {
                        if (listItem.id == ownedMovie.getTmdbId()) {
                            //set green check as icon to signal that this
                            //movie is already owned
                            listItem.iconResId = R.drawable.ic_green_check;
                            break;
                        }
                    }
                }
                // Redraws the visible tiles so the new icons appear without refilling the adapter.
                gridView.invalidateViews();
            }

        }.execute(collection);
    }

    /**
     * Sorts in place before createListItems, so grid positions and collection.getMovies() indices
     * stay the same, which the click handler relies on.
     */
    private static void sortMovies(List<Movie> movies) {
        Collections.sort(movies, new ReleaseYearComparator());
    }

    /**
     * Builds one tile per movie with its TMDB id as id, the custom title when non-empty, format
     * OTHER and list type MOVIES.
     */
    private List<MovieData> createListItems() {
        List<MovieData> movieDataCollection = new ArrayList<MovieData>();
        for (Movie movie : collection.getMovies()) {
            movieDataCollection.add(new MovieData(movie.getTmdbId(), -1,
                    TextUtils.isEmpty(movie.getCustomTitle()) ? movie.getTitle()
                            : movie.getCustomTitle(), movie.getSortingTitle(), null, null, movie
                            .getReleaseDate(), movie.getPosterPath(), null, MediumFormat.OTHER.id,
                    false, null, ListType.MOVIES.getId()));
        }
        return movieDataCollection;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        initToolbar();

        // A missing collection or one with no movies closes the screen at once.
        collection = (Collection)getIntent().getExtras().getSerializable("collection");
        if (collection == null || collection.getMovies() == null
                || collection.getMovies().isEmpty()) {
            finish();
            return;
        }

        sortMovies(collection.getMovies());

        portraitColumns = AppSettings.gridColumnsPortrait;
        landscapeColumns = AppSettings.gridColumnsLandscape;

        gridView = (GridView)findViewById(R.id.listView);
        adapter = new MovieGridAdapter(null, this, R.layout.item_medium_tile,
                new ArrayList<MovieData>());

        // In card theme 8 px per column and 16 px of edge margin are subtracted, e.g. a 1080 px
        // side with 3 columns gives 360 plain, or (1080 - 24 - 16) / 3 = 346 by integer division.
        int numColumns;
        int size;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //calc grid item size
            numColumns = portraitColumns;
            size = AppSettings.getScreenMinSide(getWindowManager()) / numColumns;
            if (AppSettings.isCardTheme()) {
                size =
                        (AppSettings.getScreenMinSide(getWindowManager()) - (numColumns * 8) - (2 * 8))
                                / numColumns;
            }
        } else {
            numColumns = landscapeColumns;
            size = AppSettings.getScreenMaxSide(getWindowManager()) / numColumns;
            if (AppSettings.isCardTheme()) {
                size =
                        (AppSettings.getScreenMaxSide(getWindowManager()) - (numColumns * 8) - (2 * 8))
                                / numColumns;
            }
        }

        //apply grid layout
        gridView.setNumColumns(numColumns);
        adapter.setPosterSize(size);
        // The adapter starts empty; onResume fills it.
        adapter.clear();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the sorted collection list, which has the same order as the
                // tiles.
                Movie movie = collection.getMovies().get(position);

                // Verbose logging runs only when the threshold allows VERBOSE.
                if (movie != null && Threshold.reachesLimit(Log.VERBOSE)) {
                    Log.v("onItemClick", "item=" + movie.getTitle() + " adapterView="
                            + String.valueOf(adapterView.getClass()) + " view="
                            + String.valueOf(view.getClass()) + " position=" + position + " id=" + id);
                }

                if (movie != null) {
                    // An owned movie opens its stored copy, which carries its source list; a movie
                    // that is not owned opens the public details screen and also asks for a
                    // destination.
                    if (ownedMovies.indexOfKey(movie.getTmdbId()) >= 0) {
                        Movie ownedMovie = ownedMovies.get(movie.getTmdbId());
                        Intent showDetailsIntent = new Intent(CollectionActivity.this, ShowMovieDetailsActivity.class);
                                showDetailsIntent.putExtra("show_movie", ownedMovie);
                                showDetailsIntent.putExtra("close_collection", Boolean.TRUE);
                                startActivity(showDetailsIntent);
                    } else {
                        final Intent showDetailsIntent = new Intent(CollectionActivity.this, ShowPublicMovieDetailsActivity.class);
                        showDetailsIntent.putExtra("show_movie", movie);
                        showDetailsIntent.putExtra("close_collection", Boolean.TRUE);
                        showDetailsIntent.putExtra("ask_for_destination", Boolean.TRUE);
                        startActivity(showDetailsIntent);
                    }
                }

            }
        });

        //initialize list items with supplied collection data
        listItems = createListItems();

        //load and set owned movies
        loadOwnedMovies();

        getSupportActionBar().setTitle(collection.getName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before addAll keeps repeated resumes from adding the tiles twice.
        adapter.clear();
        adapter.addAll(listItems);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
