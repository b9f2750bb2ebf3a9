/*
 * Shows the current list's mediums as tiles in a GridView whose column count depends on screen
 * orientation and on AppSettings. Tile size is the matching screen side split by the column count,
 * less spacing under the card theme. The column counts are read on attach and read again, with the
 * grid rebuilt, whenever either column preference changes while the fragment is attached.
 */
package de.belberel.android.moviecollection.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.GridView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.ui.adapter.BaseMovieListAdapter;
import de.belberel.android.moviecollection.ui.adapter.MovieGridAdapter;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link MediumTileFragment} that shows all {@link Medium}s in a {@link GridView}.
 */
public class MediumTileFragment extends MediumBaseFragment<GridView> {

    /**
     * Copied from AppSettings in onAttach and again by the preference listener.
     */
    private int portraitColumns;

    private int landscapeColumns;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this reference the listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public MediumTileFragment() {
        super(R.layout.fragment_movie_tiles);
    }

    /**
     * Resets fast scroll, then turns it on only when AppSettings.useFastScroll is set.
     */
    private void applyFastScrollSettings() {
        getListView().setFastScrollEnabled(false);

        if (AppSettings.useFastScroll) {
            getListView().setFastScrollEnabled(true);
        }
    }

    @Override
    public BaseMovieListAdapter createAdapter() {
        return new MovieGridAdapter(getListView(), getActivity(), R.layout.item_medium_tile, new ArrayList<MovieData>());
    }

    @Override
    public void updateMediumList(List<MovieData> mediumList) {
        if (getActivity() == null) {
            Log.w("MediumTileFragment", "updateMediumList activity is null. aborted");
        } else {
            if (Threshold.reachesLimit(Log.VERBOSE)) {
                Log.v("MediumTileFragment", "updateMediumList");
            }
            int size = 0;
            int columns;

            // 1 is Configuration.ORIENTATION_PORTRAIT; portrait divides the shorter side and every
            // other orientation divides the longer side.
            if (getActivity().getResources().getConfiguration().orientation == 1) {
                columns = portraitColumns;
                // For example, a shorter side of 1080 with 3 columns gives 360 per tile; under the
                // card theme it gives (1080 - 24 - 16) / 3 = 346 after integer division.
                size = AppSettings.getScreenMinSide(getActivity().getWindowManager()) / columns;

                if (AppSettings.isCardTheme()) {
                    size = (AppSettings.getScreenMinSide(getActivity().getWindowManager()) - columns * 8 - 16) / columns;
                }
            } else {
                columns = landscapeColumns;
                size = AppSettings.getScreenMaxSide(getActivity().getWindowManager()) / columns;

                if (AppSettings.isCardTheme()) {
                    size = (AppSettings.getScreenMaxSide(getActivity().getWindowManager()) - columns * 8 - 16) / columns;
                }
            }

            // As in the list view, no filtered mediums means an empty row list.
            if (getMediums() != null && !getMediums().isEmpty()) {
                setListItems(mediumList);
            } else {
                setListItems(new ArrayList<MovieData>());
            }

            // The column count is set before the adapter is refilled, so the new tile size and
            // grid layout apply together.
            this.getListView().setNumColumns(columns);
            updateAdapter(size);

            if (savedFirstVisiblePosition > 0 && getListView().getCount() >= savedFirstVisiblePosition) {
                getListView().setSelection(savedFirstVisiblePosition);
            }
            applyFastScrollSettings();
            getListView().invalidateViews();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        Log.w("MediumTileFragment", "attach activity");

        portraitColumns = AppSettings.gridColumnsPortrait;
        landscapeColumns = AppSettings.gridColumnsLandscape;

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.e("MediumTileFragment", "preferences changed " + key);

                // Only the two column keys cause a rebuild. The new counts are read from the
                // AppSettings fields, not from the SharedPreferences passed in, and the rows are
                // rebuilt from the mediums.
                if (key.equals("grid_view_columns_portrait") || key.equals("grid_view_columns_landscape")) {
                    Log.e("MediumTileFragment", "gridview tile count changed");
                    portraitColumns = AppSettings.gridColumnsPortrait;
                    landscapeColumns = AppSettings.gridColumnsLandscape;

                    updateMediumList(createListItems());
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(activity)
                .registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onDetach() {
        // Unregisters only while an activity is still reachable, then drops the reference so a
        // later attach registers a new listener.
        if (preferenceListener != null && getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .unregisterOnSharedPreferenceChangeListener(preferenceListener);
            preferenceListener = null;
        }
        super.onDetach();
    }
}
