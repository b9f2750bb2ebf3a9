/*
 * Shared base for fragments that show the filtered mediums of the current list in a list widget,
 * either as rows or as tiles. A row's position indexes both the filtered Medium list from the
 * CurrentMediumList singleton and this fragment's MovieData rows, so both lists must keep the same
 * order and length. onCreateView inflates the subclass layout and wires up the adapter, item
 * clicks and a multi-choice action mode. The action mode's items edit, mark as seen, move or copy,
 * or delete the checked mediums through the database DAOs, then ask the hosting MediumListActivity
 * to drop and redraw them. onResume reuses or rebuilds the rows and hands them to the subclass's
 * updateMediumList.
 */
package de.belberel.android.moviecollection.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import de.keyboardsurfer.android.widget.crouton.Style;
import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.MediumListActivity;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BatchEditMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.EditMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.EditSeriesDetailsActivity;
import de.belberel.android.moviecollection.activities.ShowMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.ShowPublicMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.ShowSeriesDetailsActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.Episode;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.MCContact;
import de.belberel.android.moviecollection.db.entities.Medium;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.sorting.SortOrder;
import de.belberel.android.moviecollection.sorting.SortingTitleComparator;
import de.belberel.android.moviecollection.ui.adapter.BaseMovieListAdapter;
import de.belberel.android.moviecollection.ui.dialogs.ChooseMoveOrCopyListDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BuyAppDialog;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.Threshold;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * T is the concrete widget, a ListView or a GridView in the subclasses shown. It is looked up by
 * R.id.listView, so every layout passed to the constructor must hold a view of type T under that
 * id.
 */
@SuppressLint("WrongViewCast")
public abstract class MediumBaseFragment<T extends AbsListView> extends Fragment {

    /**
     * Static, so one value is shared by every instance of both subclasses. It is written before a
     * detail or edit screen opens and set back to 0 by setListItems. Subclasses read it in
     * updateMediumList.
     */
    static int savedFirstVisiblePosition = 0;
    /**
     * {@link List} containing all available {@link MovieData} objects.
     */
    private List<MovieData> listItems;
    /**
     * Null until onCreateView runs; updateAdapter does nothing while it is null.
     */
    private BaseMovieListAdapter adapter;
    /**
     * Singleton that is also used by the activity; it supplies the filtered mediums, the current
     * list, its table name and its type.
     */
    final CurrentMediumList settings = CurrentMediumList.getInstance();
    // ////////////////////
    // UI Elements
    // ////////////////////
    private T listView;
    /**
     * Created in onCreateView and kept so applyScrollListener can attach the same instance again.
     */
    private AbsListView.OnScrollListener scrollListener;
    private final int layoutResId;

    /**
     * Each subclass passes the layout that onCreateView inflates.
     */
    public MediumBaseFragment(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Creates the {@link ListAdapter} for the {@link AbsListView}.
     */
    public abstract BaseMovieListAdapter createAdapter();

    /**
     * Creates the List entries from the stored {@link Medium}s.
     *
     * @return {@link List} of {@link MovieData} objects representing the
     * stored {@link Medium}s.
     */
    public List<MovieData> createListItems() {
        // Start time, used only for the runtime written to the verbose log below.
        final long time = System.currentTimeMillis();
        final List<MovieData> ret = new ArrayList<>();

        // Without an attached activity no strings can be resolved, so an empty list is returned.
        if (getActivity() != null) {
            // The loop runs over a copy, so structural changes to the singleton's list during the
            // loop cannot affect it.
            final List<Medium> mediumEntries = new ArrayList<>(getMediums());

            for (Medium m : mediumEntries) {
                boolean pathToFile = m.isPosterFilePath();
                // The custom title is shown only when it is non-empty and
                // AppSettings.showOriginalTitle is off; for example, the custom title "Alien" with
                // the setting off shows "Alien", and the original title is shown otherwise. A null
                // custom id becomes -1. Last-seen and lent-to become prefixed display strings or
                // null. The list type id is chosen by whether the medium is a Movie.
                ret.add(new MovieData(m.getId(),
                        m.getCustomId() != null ? m.getCustomId() : -1,
                        !TextUtils.isEmpty(m.getCustomTitle()) && !AppSettings.showOriginalTitle ? m
                                .getCustomTitle() : m.getTitle(),
                        m.getSortingTitle(),
                        m.getGenres(),
                        m.getCustomRow(),
                        m.getReleaseDate(),
                        pathToFile ? m.getPosterPathToFile() : m.getPosterPath(),
                        m.getLastSeen() == null ? null : getActivity().getString(R.string.prefix_last_seen,
                                FormatUtil.formatDateLong(m.getLastSeen())),
                        m.getFormatId(),
                        pathToFile,
                        m.getLentTo() == null ? null : getActivity().getString(R.string.prefix_borrowed,
                                MCContact.unmarshal(m.getLentTo()).getName()),
                        m instanceof Movie ? ListType.MOVIES.getId() : ListType.SERIES.getId()));
            }
            Log.v("MediumBaseFragment", "createListItems runtime=" + (System.currentTimeMillis() - time) + "ms");
        }
        return ret;
    }

    /**
     * Keys of the array are positions in both getMediums() and getListItems(). Only a medium whose
     * DAO call reports exactly one affected row is removed from the rows and from the activity.
     * Afterwards the activity updates its drawer counts and redraws.
     */
    protected void deleteSelectedMediums(SparseBooleanArray array) {
        List<Medium> deletedMediums = new ArrayList<>();
        List<MovieData> deletedMovieData = new ArrayList<>();

        for (int i = 0; i < array.size(); i++) {
            int checkedItemId = array.keyAt(i);
            // Positions past the end of the current filtered list are skipped.
            if (checkedItemId < getMediums().size()) {
                Medium m = getMediums().get(checkedItemId);

                if (Threshold.reachesLimit(Log.DEBUG)) {
                    Log.d("MediumBaseFragment", "deleteSelectedMediums: movie=" + m.getTitle());
                }
                // Stays -1 for a medium that is neither a Movie nor a Series, which ends in the
                // warning below.
                int result = -1;
                if (m instanceof Movie) {
                    result = MCContext.getDatabase().getMovieDao().deleteMovie(m.getId(), settings.getTableName());
                } else if (m instanceof Series) {
                    Series series = Series.class.cast(m);
                    // Before the series row is deleted, its seasons and episodes are read into the
                    // in-memory Series, with their ids set to -1.
                    loadSeasonsAndEpisodes(series, m.getId(), settings.getListId());

                    result = MCContext.getDatabase().getSeriesDao().deleteSeries(series.getId(), settings.getListId(),
                            settings.getTableName());

                    // After deletion the in-memory series carries -1 as its id, like its seasons
                    // and episodes.
                    series.setId(-1);
                }

                if (result == 1) {
                    deletedMediums.add(m);
                    // The same position picks the row, which relies on the rows and mediums being
                    // in the same order.
                    deletedMovieData.add(getListItems().get(checkedItemId));
                } else {
                    Log.w("MediumBaseFragment", "deleteSelectedMediums: invalid count of affected rows [count=" + result
                            + "]");
                }
            }
        }
        // Removal happens after the loop because removing inside it would shift the positions that
        // later keys still refer to.
        getListItems().removeAll(deletedMovieData);
        ((MediumListActivity) getActivity()).removeMediums(deletedMediums);
        ((MediumListActivity) getActivity()).updateDrawerCounts();
        ((MediumListActivity) getActivity()).refreshView();
    }

    /**
     * Load all {@link Season}s and {@link Episode}s and set their ID to -1.
     *
     * @param series {@link Series} to expand with {@link Season}s and {@link Episode}s.
     */
    public static void loadSeasonsAndEpisodes(Series series, int oldSeriesId, int listId) {
        // Episodes are loaded with each season's id before that id is reset to -1; swapping these
        // two steps would look up episodes under -1. The series id and the list id given select
        // the seasons.
        List<Season> seasons = MCContext.getDatabase().getSeasonDao().loadSeasons(oldSeriesId, listId);
        series.setSeasons(seasons);
        for (Season season : series.getSeasons()) {
            season.setEpisodes(MCContext.getDatabase().getEpisodeDao().loadEpisodes(season.getId()));
            season.setId(-1);

            for (Episode e : season.getEpisodes()) {
                e.setId(-1);
            }
        }
    }

    /**
     * One valid position opens the movie editor on movie lists, or the series editor on lists that
     * are neither movie lists nor public. Several positions open the batch editor, but only on
     * movie lists. With no valid position, or any other case, no activity starts.
     */
    protected void editSelectedMediums(SparseBooleanArray array) {
        ArrayList<Medium> editMovies = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            int checkedItemId = array.keyAt(i);
            if (checkedItemId >= 0 && checkedItemId < getMediums().size()) {
                editMovies.add(getMediums().get(checkedItemId));

                if (Threshold.reachesLimit(Log.VERBOSE)) {
                    Log.v("MediumBaseFragment", "editSelectedMediums: checkedItemId=" + checkedItemId);
                }
            }
        }
        Intent editMovieIntent = null;
        if (editMovies.size() == 1) {
            if (CurrentMediumList.getInstance().isMovieList()) {
                editMovieIntent = new Intent(getActivity(), EditMovieDetailsActivity.class);
                editMovieIntent.putExtra("movie_details", (Serializable) editMovies.get(0));
            } else if (!CurrentMediumList.getInstance().isPublicList()) {
                editMovieIntent = new Intent(getActivity(), EditSeriesDetailsActivity.class);
                editMovieIntent.putExtra("series_details", (Serializable) editMovies.get(0));
            }
        } else if (editMovies.size() > 1) {
            if (CurrentMediumList.getInstance().isMovieList()) {
                editMovieIntent = new Intent(getActivity(), BatchEditMovieDetailsActivity.class);
                // The ArrayList itself is Serializable, so the whole selection travels as one
                // extra.
                editMovieIntent.putExtra("movies_list", editMovies);
            }
        }
        if (editMovieIntent != null) {
            this.startActivity(editMovieIntent);
        }
    }

    /**
     * Mark all selected Items in a {@link AbsListView} as seen.
     *
     * @param array - {@link SparseBooleanArray} containing all seen items of the visible
     *              {@link #getListItems()}.
     */
    protected void markMediumsAsSeen(SparseBooleanArray array) {
        // For each valid checked position, the same Date is stored on the row as a formatted
        // string and on the medium as a date. The medium is then saved into the current list and
        // handed to settings.updateMedium. A MovieStoreException shows the buy dialog, and the
        // loop goes on with the next position.
        List<MovieData> movieList = getListItems();
        List<Medium> mediumList = getMediums();

        for (int i = 0; i < array.size(); i++) {
            int checkedItemId = array.keyAt(i);

            // The position must fit both lists, since each one is indexed by it.
            if (checkedItemId >= 0 && checkedItemId < movieList.size() && checkedItemId < mediumList.size()) {
                MovieData movie = movieList.get(checkedItemId);

                Date seen = new Date();
                movie.lastSeen = FormatUtil.formatDateLong(seen);

                Medium medium = mediumList.get(checkedItemId);
                medium.setLastSeen(seen);

                try {
                    if (Threshold.reachesLimit(Log.DEBUG))
                        Log.d("MediumBaseFragment", "markMovieAsSeen: movie " + medium.getTitle() + " as seen.");

                    if (medium instanceof Movie) {
                        MCContext.getDatabase().getMovieDao().saveMovie(Movie.class.cast(medium), settings.getCurrentList());

                    } else if (medium instanceof Series) {
                        MCContext.getDatabase().getSeriesDao().saveSeries(Series.class.cast(medium), settings.getCurrentList());

                    }
                    // Runs only after the save has returned without an exception.
                    settings.updateMedium(medium);
                } catch (MovieStoreException e) {
                    BuyAppDialog.showBuyAppDialog(getActivity());
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    private void moveSelectedToList(final SparseBooleanArray array, final ActionMode mode) {
        // The dialog callback runs after the caller has already finished the action mode. That
        // still works because the array is a separate copy made by getCheckedPositions, not the
        // widget's own checked state.
        if (array.size() < 1) {
            Log.e("MediumBaseFragment", "moveSelectedMoviesToAnotherList: invalid count of checked itemIds. size="
                    + array.size());
        } else {
            new ChooseMoveOrCopyListDialog(getActivity()) {

                @Override
                public void onListSelected(ListEntity selectedList, boolean isCopyAction) {
                    copyOrMoveMediums(selectedList, array, mode, isCopyAction);
                }
            }.show();
        }
    }

    /**
     * Copy clones each medium into destinationList and leaves the source rows in place. Move hands
     * each medium to the DAO and collects it and its row for removal. A MovieStoreException stops
     * the remaining items, skips the cleanup and the crouton, and shows the buy dialog instead.
     */
    private void copyOrMoveMediums(ListEntity destinationList, SparseBooleanArray array, ActionMode mode,
                                   boolean isCopyAction) {
        List<Medium> updatedMediums = new ArrayList<>();
        List<MovieData> listToDeleteFrom = new ArrayList<>();

        try {
            for (int i = 0; i < array.size(); i++) {
                int checkedItem = array.keyAt(i);

                Medium m;
                List<Medium> mediums = getMediums();
                if (mediums != null && checkedItem >= 0 && checkedItem < mediums.size()) {
                    m = mediums.get(checkedItem);
                    if (Threshold.reachesLimit(Log.DEBUG)) {
                        Log.d("MediumBaseFragment", (isCopyAction ? "copy" : "move") + " medium to list. "
                                + "[title=" + m.getTitle() + "] [id=" + m.getId() + "] [destinationList="
                                + destinationList.getListName() + "]");
                    }
                    if (isCopyAction) {
                        // A Series clone gets the seasons and episodes of the original series id
                        // (m.getId()) in the current list, with their ids set to -1, before it is
                        // saved into the destination.
                        Medium cMedium = m.cloneMedium();
                        if (cMedium instanceof Movie) {
                            MCContext.getDatabase().getMovieDao().saveMovie(Movie.class.cast(cMedium), destinationList);
                        } else if (cMedium instanceof Series) {
                            Series series = Series.class.cast(cMedium);
                            loadSeasonsAndEpisodes(series, m.getId(), settings.getListId());

                            MCContext.getDatabase().getSeriesDao().saveSeries(series, destinationList);
                        }
                    } else {
                        if (m instanceof Movie) {
                            // Movies are moved by the source table name, series by the source
                            // ListEntity.
                            MCContext.getDatabase().getMovieDao()
                                    .moveMovie(Movie.class.cast(m), settings.getTableName(), destinationList);
                        } else if (m instanceof Series) {
                            MCContext.getDatabase().getSeriesDao().moveSeries(Series.class.cast(m),
                                    settings.getCurrentList(), destinationList);
                        }
                        // Only moves are collected, because a copy leaves the medium in the
                        // current list.
                        updatedMediums.add(m);
                        listToDeleteFrom.add(getListItems().get(checkedItem));
                    }
                }
            }

            // Done after the loop, for the same index-shift reason as in deleteSelectedMediums.
            getListItems().removeAll(listToDeleteFrom);
            ((MediumListActivity) getActivity()).removeMediums(updatedMediums);
            ((MediumListActivity) getActivity()).updateDrawerCounts();
            ((MediumListActivity) getActivity()).refreshView();

            // Finishing the mode again here matters when the dialog callback fires while the mode
            // is still open; the caller also finishes it right after showing the dialog.
            mode.finish();
            refreshViews();
            ((MediumListActivity) getActivity()).showCrouton(
                    isCopyAction ? R.string.toast_selection_successfully_copied
                            : R.string.toast_selection_successfully_moved, Style.CONFIRM);
        } catch (MovieStoreException e) {
            BuyAppDialog.showBuyAppDialog(getActivity());
        }
    }

    /**
     * Returns null before onCreateView has set the widget. Otherwise it copies only the positions
     * whose value is true, because the widget also keeps false entries for items that were
     * unchecked. For example, {2:true, 5:false, 7:true} becomes {2, 7}. append fits here because
     * keys come out in ascending order.
     */
    public SparseBooleanArray getCheckedPositions() {
        final SparseBooleanArray array;
        if (listView == null) {
            array = null;
        } else {
            final SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
            array = new SparseBooleanArray();
            for (int i = 0; i < checkedItemPositions.size(); i++) {
                int checkedItemId = checkedItemPositions.keyAt(i);
                if (checkedItemPositions.get(checkedItemId))
                    array.append(checkedItemId, true);
            }
        }
        return array;
    }

    /**
     * Redraws the visible item views without changing the adapter's data.
     */
    public void refreshViews() {
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    /**
     * Returns null when reading the filtered mediums throws; the exception is only logged.
     */
    public List<Medium> getMediums() {
        List<Medium> list = null;
        try {
            list = settings.getFilteredMediums();

        } catch (Exception ex) {
            Log.e("MediumBaseFragment", "getMedium activity=" + getActivity(), ex);
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View root = inflater.inflate(layoutResId, container, false);

        // Unchecked cast to T; a layout without this id or with another widget type fails here.
        listView = (T) root.findViewById(R.id.listView);
        // In this mode a long press opens the action mode driven by the MultiChoiceModeListener
        // set below.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        // Runs after listView is assigned, because subclasses pass getListView() into the
        // adapter's constructor.
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked position is checked against the current filtered list before it is
                // used as an index.
                if (getActivity() != null && position < getMediums().size()) {
                    Medium m = getMediums().get(position);

                    if (Threshold.reachesLimit(Log.VERBOSE)) {
                        Log.v("onItemClick", "medium=" + m.getTitle() + " item=" + m.getTitle() + " adapterView="
                                + adapterView.getClass() + " view=" + view.getClass() + " position=" + position
                                + " id=" + id);
                    }
                    // Remembered so updateMediumList can scroll back after the detail screen
                    // returns.
                    savedFirstVisiblePosition = getListView().getFirstVisiblePosition();

                    // Public lists always use the public detail screen through the fragment's
                    // startActivity. Other lists start through the activity with request code 4,
                    // so the result goes to MediumListActivity rather than to this fragment.
                    if (CurrentMediumList.getInstance().isPublicList()) {
                        Intent intent = new Intent(getActivity(), ShowPublicMovieDetailsActivity.class);
                        intent.putExtra("show_movie", m);
                        startActivity(intent);
                    } else {
                        if (m instanceof Movie) {
                            Intent intent = new Intent(getActivity(), ShowMovieDetailsActivity.class);
                            intent.putExtra("show_movie", m);
                            ((MediumListActivity) getActivity()).startActivityForResult(intent, 4);
                        } else if (m instanceof Series) {
                            if (getActivity() != null) {
                                Intent seriesDetailsIntent = new Intent(getActivity(), ShowSeriesDetailsActivity.class);
                                seriesDetailsIntent.putExtra("show_series_details", m);
                                ((MediumListActivity) getActivity()).startActivityForResult(seriesDetailsIntent, 4);
                            }
                        }
                    }
                }
            }
        });
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false for public lists cancels the action mode, so items there cannot
                // be selected.
                boolean ret = false;
                MenuInflater inflater = mode.getMenuInflater();

                if (!CurrentMediumList.getInstance().isPublicList()) {
                    ret = true;
                    inflater.inflate(CurrentMediumList.getInstance().isMovieList()
                            ? R.menu.medium_list_contextual_action_bar
                            : R.menu.medium_list_contextual_action_bar_series, menu);
                }
                return ret;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework that the menu was not changed.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // On series lists that are not public, Edit is shown only when exactly one item is
                // checked, which matches editSelectedMediums opening the series editor only for a
                // single selection.
                mode.setTitle(getString(R.string.actionbar_title_selected, getListView().getCheckedItemCount()));
                MenuItem item = mode.getMenu().findItem(R.id.action_edit_movie);

                if (item != null) {
                    if (!CurrentMediumList.getInstance().isMovieList()
                            && !CurrentMediumList.getInstance().isPublicList()) {
                        item.setVisible(getListView().getCheckedItemCount() == 1);
                    }
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean ret = true;
                // Snapshot taken before mode.finish(), because ending the modal action mode clears
                // the widget's checked positions.
                final SparseBooleanArray checkedItemPositions = getCheckedPositions();

                switch (item.getItemId()) {
                    case R.id.action_edit_movie:
                        // This is the same static field as savedFirstVisiblePosition, reached
                        // through the subclass name.
                        MediumListFragment.savedFirstVisiblePosition = getListView().getFirstVisiblePosition();
                        editSelectedMediums(checkedItemPositions);
                        mode.finish();
                        break;
                    case R.id.action_mark_as_seen:
                        markMediumsAsSeen(checkedItemPositions);
                        mode.finish();
                        // The update re-sorts the mediums (e.g. by last seen), so the rows are
                        // built again to keep their order.
                        ((MediumListActivity) getActivity()).refreshView();
                        break;
                    case R.id.action_move_to_list:
                        // The move or copy itself happens later in the dialog callback and uses
                        // this snapshot.
                        moveSelectedToList(checkedItemPositions, mode);
                        mode.finish();
                        break;
                    case R.id.action_delete_movie:
                        deleteSelectedMediums(checkedItemPositions);
                        mode.finish();
                        listView.invalidateViews();
                        break;
                    default:
                        // False leaves unknown items to other handlers.
                        ret = false;
                        break;
                }
                return ret;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

        });
        scrollListener = new MediumScrollListener();
        applyScrollListener();

        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Choices left over from before the pause are dropped. Rows that already exist are reused;
        // only a null or empty row list is rebuilt from the mediums.
        super.onResume();

        listView.clearChoices();

        if (getListItems() != null && !getListItems().isEmpty()) {
            updateMediumList(getListItems());
        } else {
            final List<MovieData> listEntries = createListItems();
            updateMediumList(listEntries);
        }
    }

    public void applyScrollListener() {
        if (listView != null) {
            listView.setOnScrollListener(scrollListener);
        }
    }

    /**
     * Refills the adapter with the current rows and the given poster size. The section indexer is
     * enabled only when the sorter is a SortingTitleComparator and then uses its sort order;
     * otherwise it is disabled and ASC is passed.
     */
    public void updateAdapter(int posterSize) {
        if (adapter != null) {
            Log.w("MediumBaseFragment", "updateListData");
            adapter.setPosterSize(posterSize);
            // Clearing first makes the adapter hold exactly the current rows rather than adding
            // them a second time.
            adapter.clear();

            adapter.addAll(getListItems());

            final boolean showIndexer = CurrentMediumList.getInstance().getSorter() instanceof SortingTitleComparator;
            adapter.updateSectionIndexer(showIndexer, showIndexer ? SortingTitleComparator.class
                    .cast(CurrentMediumList.getInstance().getSorter()).getSortOrder() : SortOrder.ASC);
        }
    }

    public void setListItems(List<MovieData> listItems) {
        // Every replacement of the rows sets the shared saved scroll position back to 0.
        savedFirstVisiblePosition = 0;
        this.listItems = listItems;
    }

    public List<MovieData> getListItems() {
        return listItems;
    }

    /**
     * The ids are positions in the widget; nothing happens before the view exists.
     */
    public void setCheckedItems(Set<Integer> checkedItemIds) {
        if (listView != null) {
            for (Integer id : checkedItemIds) {
                listView.setItemChecked(id, true);
            }
        }
    }

    /**
     * Called from onResume and from the subclasses themselves; implementations store the rows via
     * setListItems and then refill the adapter.
     */
    public abstract void updateMediumList(List<MovieData> mediumList);

    /**
     * getListView() has no null check here, so this is only valid after onCreateView.
     */
    public void setFastScrollEnabled2(boolean enabled) {
        getListView().setFastScrollEnabled(enabled);
    }

    public T getListView() {
        return listView;
    }

    /**
     * On public lists, reaching the last visible item asks the activity to refresh the public
     * list. On other lists, the floating action button is shown when the first visible position
     * decreases (scrolling up) and hidden when it increases; for example, going from 10 to 8 shows
     * it.
     */
    private class MediumScrollListener implements AbsListView.OnScrollListener {

        private int lastFirstVisibleItem = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (CurrentMediumList.getInstance().isPublicList()) {
                // With no adapter, no activity or no items yet, the check for the end is skipped.
                if (view.getAdapter() == null || getActivity() == null || view.getAdapter().getCount() == 0) {
                    return;
                }
                // For example, first 20 plus 10 visible against 30 total reaches the end. This
                // check repeats on every scroll callback while the end stays visible.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    ((MediumListActivity) getActivity()).refreshPublicList();
                }
            } else {
                if (totalItemCount >= visibleItemCount && lastFirstVisibleItem > firstVisibleItem) {
                    ((MediumListActivity) getActivity()).updateFabVisibility(true);
                } else if (totalItemCount >= visibleItemCount && lastFirstVisibleItem < firstVisibleItem) {
                    ((MediumListActivity) getActivity()).updateFabVisibility(false);
                }
            }
            // Updated in both branches, so the next callback compares against this position.
            lastFirstVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }
}
