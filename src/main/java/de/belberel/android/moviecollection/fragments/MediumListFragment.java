/*
 * Shows the current list's mediums as rows in a ListView, picks a compact or full row adapter from
 * AppSettings and sizes posters from the screen's shorter side.
 */
package de.belberel.android.moviecollection.fragments;

import android.util.Log;
import android.widget.ListView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.ui.adapter.BaseMovieListAdapter;
import de.belberel.android.moviecollection.ui.adapter.MinimalisticListAdapter;
import de.belberel.android.moviecollection.ui.adapter.MovieListAdapter;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.ArrayList;
import java.util.List;

public class MediumListFragment extends MediumBaseFragment<ListView> {

    public MediumListFragment() {
        super(R.layout.fragment_movie_list);
    }

    /**
     * Fast scroll is always on for rows, unlike the tile view, which follows
     * AppSettings.useFastScroll.
     */
    private void applyFastScrollSettings() {
        getListView().setFastScrollEnabled(false);
        getListView().setFastScrollEnabled(true);
        getListView().setScrollbarFadingEnabled(true);
    }

    @Override
    public BaseMovieListAdapter createAdapter() {
        // The adapter type is fixed when the view is created, so a change to useCompactList takes
        // effect only when the view is created again.
        return AppSettings.useCompactList ?
                new MinimalisticListAdapter(getListView(), getActivity(), R.layout.item_medium_list, new ArrayList<MovieData>())
                : new MovieListAdapter(getListView(), getActivity(), R.layout.item_medium_list, new ArrayList<MovieData>());
    }

    @Override
    public void updateMediumList(List<MovieData> mediumList) {
        if (getActivity() == null) {
            Log.w("MediumListFragment", "updateMediumList activity is null. aborted");
        } else {
            if (Threshold.reachesLimit(Log.VERBOSE)) {
                Log.v("MediumListFragment", "updateMediumList");
            }
            // The divider grows by half for compact rows; for example, with divider 4 and a
            // shorter side of 1080, compact rows get 1080 / 6 = 180 and full rows get 1080 / 4 =
            // 270.
            double factor = AppSettings.useCompactList ? AppSettings.coverSizeDivider * 1.5 : AppSettings.coverSizeDivider;
            int size = (int) Math.round(AppSettings.getScreenMinSide(getActivity().getWindowManager()) / factor);

            // With no filtered mediums, the rows become an empty list whatever was passed in.
            if (getMediums() != null && !getMediums().isEmpty()) {
                setListItems(mediumList);
            } else {
                setListItems(new ArrayList<MovieData>());
            }
            updateAdapter(size);

            if (savedFirstVisiblePosition > 0 && getListView().getCount() >= savedFirstVisiblePosition) {
                getListView().setSelection(savedFirstVisiblePosition);
            }
            applyFastScrollSettings();
            getListView().invalidateViews();
        }
    }
}
