/*
 * Filters the movie list in place as the user types into the search view, and turns a submitted
 * query into a title search. Each text change is trimmed and lowercased, then compared with the
 * last query so that only a real change starts a SearchMoviesTask, cancelling any running one. An
 * empty query instead resets the shared CurrentMediumList filter and redraws. Submitting hands the
 * query to the activity and then clears the local search.
 */
package de.belberel.android.moviecollection;

import android.annotation.SuppressLint;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.tasks.SearchMoviesTask;
import de.belberel.android.moviecollection.util.Threshold;

/**
 * Handles local Search inside the movie list screen
 */
@SuppressLint("DefaultLocale")
public class LocalSearchHandler implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    
    private final MediumListActivity activity;
    private final SearchView         searchView;
    /**
     * Static, so every handler instance works on the same object returned by getInstance.
     */
    private final static CurrentMediumList searchFilter = CurrentMediumList.getInstance();
    
    private String                   query      = "";
    private SearchMoviesTask         searchTask = null;
    
    public LocalSearchHandler(final MediumListActivity activity, final SearchView searchView){
        this.activity = activity;
        this.searchView = searchView;
    }
    
    private void searchMovies(final String query) {
        if (Threshold.reachesLimit(Log.VERBOSE)){
            Log.v("LocalSearchHandler", "handleSearchMovieRequest: query=" + query);
        }
        
        activity.refreshOptionsMenu();
        
        // Unchanged text does nothing beyond the menu refresh above; typing "Alien " after "Alien"
        // trims to the same "alien" and starts no new task.
        if (!this.query.equals(query)) {
            this.query = query;
            if (TextUtils.isEmpty(this.query)) {
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                searchFilter.resetFilter();
                activity.refreshView();
            }
            else{
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                
                // A new task is needed each time because the previous one has just been cancelled.
                searchTask = new SearchMoviesTask(activity);
                searchTask.execute(this.query);
            }
        }
    }
    
    public void clearSearch(){
        this.query = "";
        if (searchView != null){
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
        searchFilter.resetFilter();
        activity.refreshView();
        activity.refreshOptionsMenu();
    }
    
    @Override
    public boolean onClose() {
        query = "";
        searchMovies(query);
        // Returning false leaves the SearchView's own close handling in place.
        return false;
    }
    
    @Override
    public boolean onQueryTextChange(final String newText) {
        // no local search in public lists
        if (searchFilter.isPublicList()){
            // Returning false leaves the change to the SearchView, so no filtering happens.
            return false;
        }
        
        searchMovies(newText.trim().toLowerCase());
        return true;
    }
    
    @Override
    public boolean onQueryTextSubmit(final String query) {
        final String searchQuery = query.trim();
        if (!TextUtils.isEmpty(searchQuery)){
            activity.searchByTitle(searchQuery, null, 1);
            // Resets the local filter and collapses the search view after the query has been
            // handed off.
            clearSearch();
        }
        return true;
    }
}
