/*
 * Shows found movies and TV shows as list rows and lets the user add a found movie to a list or
 * open it for editing. getView binds each MovieData row by position. The add icon starts a chain
 * of calls: addSearchResult checks for a duplicate by TMDb id, addWithBarcodeCheck decides whether
 * to ask about the scanned barcode, and addWithBarcodeOption takes the movie from CacheManager or
 * loads it before addMovieToList saves it. The MovieData list and searchResults are read with the
 * same index, so both must line up row for row. addedPositions is shared by the click handlers and
 * getView, so rows that were already added keep their icons hidden after their views are recycled.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.FoundEntitiesListActivity;
import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMovieResult;
import de.belberel.android.moviecollection.net.tmdb.model.SearchResult;
import de.belberel.android.moviecollection.search.CodeNotifier;
import de.belberel.android.moviecollection.tasks.AbstractLoadMovieTask;
import de.belberel.android.moviecollection.ui.dialogs.ChooseDestinationListDialog;
import de.belberel.android.moviecollection.ui.dialogs.MediumAlreadyExistsDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BuyAppDialog;
import de.belberel.android.moviecollection.util.FontCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Found movies and TV shows, grouped by listType with a header at the start of each group. Only
 * movie rows offer the add and edit icons.
 */
public class FoundEntitiesAdapter extends BaseMovieListAdapter {

    private final FoundEntitiesListActivity foundEntitiesActivity;
    private final List<SearchResult> searchResults;
    /**
     * Positions whose add icon was tapped. getView hides both icons for these positions. The
     * values are boxed Integers, so contains compares them by value and not by identity.
     */
    private final List<Integer> addedPositions = new ArrayList<Integer>();
    /**
     * The scanned barcode's parts, joined as prefix + "|" + suffix, so a format F and suffix 123
     * give "F|123". If the prefix is null or the suffix is empty, no barcode question is asked and
     * no barcode is set.
     */
    private final BarcodeFormat barcodePrefix;
    private final String barcodeSuffix;
    private DisplayImageOptions posterOptions;

    public FoundEntitiesAdapter(FoundEntitiesListActivity activity, int textViewResourceId,
            List<MovieData> movies, List<SearchResult> searchResults, BarcodeFormat barcodePrefix,
            String barcodeSuffix) {
        super(activity, textViewResourceId, movies);
        this.foundEntitiesActivity = activity;
        this.searchResults = searchResults;
        this.barcodePrefix = barcodePrefix;
        this.barcodeSuffix = barcodeSuffix;
    }

    /**
     * Sets the barcode only when withBarcode is true and the movie is non-null. It then shows the
     * confirmation crouton and notifies CodeNotifier before the save, and finally saves to the
     * given list. If the save throws MovieStoreException, every crouton is cancelled and the
     * buy-app dialog replaces the confirmation. The exception is only logged and is not rethrown.
     */
    private void addMovieToList(Movie movie, ListEntity list, boolean withBarcode) {
        if (movie != null && withBarcode) {
            movie.setBarcode(barcodePrefix + "|" + barcodeSuffix);
        }
        foundEntitiesActivity.showCrouton(R.string.toast_movie_added, de.keyboardsurfer.android.widget.crouton.Style.CONFIRM);
        CodeNotifier.notifyMovie(movie);
        
        try {
            foundEntitiesActivity.getMovieStore().getMovieDao().saveMovie(movie, list);
        } catch (MovieStoreException e) {
            de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
            BuyAppDialog.showBuyAppDialog(foundEntitiesActivity);
            Log.e("MediumSearchResultList", "handleMovieDetailsResult", e);
        }
    }

    private void addSearchResult(final SearchMovieResult result, final ListEntity list) {
        // Results without a positive TMDb id are dropped silently, so a zero or negative id never
        // reaches the database lookup.
        if (result.getId() <= 0) {
            return;
        }

        // A movie with the same TMDb id already in this list's table opens a confirmation dialog.
        // Only onConfirmAdd goes on to the barcode step; any other way out of the dialog adds
        // nothing.
        if (MCContext.getDatabase().getMovieDao().getMovieByTmdbId(result.getId(), list.getListTableName()) != null) {
            MediumAlreadyExistsDialog dialog = new MediumAlreadyExistsDialog(foundEntitiesActivity) {
                @Override
                public void onConfirmAdd() {
                    addWithBarcodeCheck(result, list);
                }
            };
            dialog.show();
        } else {
            addWithBarcodeCheck(result, list);
        }
    }

    /**
     * A movie already in CacheManager is added at once, with no progress message. Otherwise a
     * loading message is shown and AbstractLoadMovieTask runs with the TMDb id; its onMovieLoaded
     * callback adds the movie and then dismisses the progress.
     */
    private void addWithBarcodeOption(final SearchMovieResult result, final ListEntity list,
            final boolean withBarcode) {
        if (CacheManager.hasMovie(result.getId())) {
            Movie movie = CacheManager.getMovie(result.getId());
            addMovieToList(movie, list, withBarcode);
        } else {
            foundEntitiesActivity.showProgressMessage(foundEntitiesActivity.getString(R.string.loading), false);
            new AbstractLoadMovieTask(null) {
                @Override
                public void onMovieLoaded(Movie movie) {
                    addMovieToList(movie, list, withBarcode);
                    foundEntitiesActivity.dismissProgress();
                }
            }.execute(result.getId());
        }
    }

    /**
     * The barcode question is asked only when both parts are present. TextUtils.isEmpty treats a
     * null suffix as empty too.
     */
    private void addWithBarcodeCheck(final SearchMovieResult result, final ListEntity list) {
        if (barcodePrefix == null || TextUtils.isEmpty(barcodeSuffix)) {
            addWithBarcodeOption(result, list, false);
        } else {
            askBarcodeUsage(result, list);
        }
    }

    /**
     * Both buttons lead to addWithBarcodeOption and differ only in whether the joined barcode is
     * written onto the movie. If the dialog is cancelled without pressing a button, nothing is
     * added.
     */
    private void askBarcodeUsage(final SearchMovieResult result, final ListEntity list) {

        final String barcode = barcodePrefix + "|" + barcodeSuffix;
        AlertDialog.Builder builder = new AlertDialog.Builder(foundEntitiesActivity);
        builder.setMessage(foundEntitiesActivity.getString(R.string.dialog_use_barcode, barcode));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addWithBarcodeOption(result, list, true);
            }
        });
        builder.setNegativeButton(R.string.btn_without_barcode,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addWithBarcodeOption(result, list, false);
                    }
                });
        builder.create().show();
    }

    /**
     * The options are rebuilt on every size change. Until this runs, posterOptions stays null.
     */
    @Override
    public void setPosterSize(int size) {
        super.setPosterSize(size);
        // The loading and failure images come from loadingCoverResId and noCoverResId in the base
        // class. Posters are cached in memory but not on disk.
        posterOptions = new DisplayImageOptions.Builder().showImageOnLoading(loadingCoverResId).showImageOnFail(noCoverResId).showImageForEmptyUri(noCoverResId)
                .cacheInMemory(true).cacheOnDisk(false).build();
    }

    /**
     * getItemViewType returns listType, so every listType must lie in 0 to 2. The framework keeps
     * recycled views per type, so a row is only recycled from a row with the same listType.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        MovieData movieData = getItem(position);
        return movieData.listType;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Only a new row is inflated and sized from posterHeight and posterSize. A recycled row
        // keeps the sizes it got when it was inflated, so a later poster size change reaches only
        // newly inflated rows.
        if (rowView == null) {
            LayoutInflater inflater = foundEntitiesActivity.getLayoutInflater();
            rowView = inflater.inflate(layoutRes, null);
            FoundEntitiesViewHolder viewHolder = new FoundEntitiesViewHolder();

            viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtMovieListRowTitle);
            viewHolder.headerView = (TextView) rowView.findViewById(R.id.headerTextView);
            viewHolder.coverView = (ImageView) rowView.findViewById(R.id.imgMovieListRowCover);
            viewHolder.addIcon = rowView.findViewById(R.id.imgAddIcon);
            viewHolder.editIcon = rowView.findViewById(R.id.imgEditIcon);

            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getItalic(foundEntitiesActivity), viewHolder.titleView);
            }

            ViewGroup.LayoutParams params = viewHolder.coverView.getLayoutParams();
            params.height = posterHeight;
            params.width = posterSize;
            viewHolder.coverView.setLayoutParams(params);

            // The add and edit icons take only the poster height, so they span the full row next
            // to the cover.
            params = viewHolder.addIcon.getLayoutParams();
            params.height = posterHeight;
            viewHolder.addIcon.setLayoutParams(params);

            params = viewHolder.editIcon.getLayoutParams();
            params.height = posterHeight;
            viewHolder.editIcon.setLayoutParams(params);

            // The holder is stored as the tag, so findViewById runs only once per inflated row.
            rowView.setTag(viewHolder);
        }

        MovieData movieData = getItem(position);

        FoundEntitiesViewHolder holder = (FoundEntitiesViewHolder) rowView.getTag();
        // The title is HTML-escaped before markup is added, so characters such as & or < show as
        // typed instead of being parsed by Html.fromHtml. For example, "Tom & Jerry" with year
        // 1992 becomes "Tom &amp; Jerry", then three non-breaking spaces, then a small grey
        // "(1992)".
        StringBuilder titleBuilder = new StringBuilder().append(TextUtils.htmlEncode(movieData.title));

        if (movieData.year != null) {
            titleBuilder.append("&nbsp;&nbsp;&nbsp;").append("<font color=\"")
                    .append(foundEntitiesActivity.getResources().getColor(R.color.grey_list_year))
                    .append("\"><small>(").append(movieData.year).append(")</small></font>");
        }

        holder.titleView.setText(Html.fromHtml(titleBuilder.toString()));
        // The add icon shows only for movie rows that are not in addedPositions. The edit icon
        // copies that visibility, so the two icons always appear or hide together.
        holder.addIcon.setVisibility(movieData.listType == ListType.MOVIES.getId()
                && !addedPositions.contains(position) ? View.VISIBLE : View.GONE);
        holder.editIcon.setVisibility(holder.addIcon.getVisibility());

        // These are final copies so that each click listener can hide the other icon of the same
        // row.
        final View addIconView = holder.addIcon;
        final View editIconView = holder.editIcon;
        // Listeners are set only for movie rows. Since view types follow listType, a movie row never
        // inherits a view from another list type.
        if (movieData.listType == ListType.MOVIES.getId()) {
            // A new listener is set on every bind, so the captured position always belongs to the
            // row currently shown in this recycled view.
            addIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // If the current list is a movie list, the result is added there directly.
                    // Otherwise the user first picks a destination movie list.
                    // searchResults.get(position) is cast to SearchMovieResult, which needs a
                    // SearchMovieResult at that index for every movie row.
                    if (CurrentMediumList.getInstance().isMovieList()) {
                        addSearchResult(
                                SearchMovieResult.class.cast(searchResults.get(position)),
                                CurrentMediumList.getInstance().getCurrentList());
                    } else {
                        ChooseDestinationListDialog chooseDestinationListDialog = new ChooseDestinationListDialog(
                                foundEntitiesActivity, R.string.dialog_title_add_to_list, ListType.MOVIES) {
                            @Override
                            public void onListChosen(ListEntity list) {
                                addSearchResult(
                                        SearchMovieResult.class.cast(searchResults.get(position)),
                                        list);
                            }
                        };
                        chooseDestinationListDialog.show();
                    }
                    // The position is marked as added right after the tap, before any dialog or
                    // load finishes. Both icons are hidden on this view, and getView keeps them
                    // hidden on later binds.
                    addedPositions.add(position);
                    v.setVisibility(View.GONE);
                    editIconView.setVisibility(View.GONE);

                    CurrentMediumList.clearMediums();
                }
            });

            editIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Editing hides both icons on this view only. It does not record the position,
                    // so a later bind of this row shows the icons again.
                    v.setVisibility(View.GONE);
                    addIconView.setVisibility(View.GONE);
                    foundEntitiesActivity.selectMovie(
                            SearchMovieResult.class.cast(searchResults.get(position)), null, null,
                            null);
                }
            });
        }
        // This shows one header per group only if rows with the same listType are contiguous.
        // Interleaved rows repeat the header.
        if (position == 0 || (position > 0 && getItem(position - 1).listType != movieData.listType)) {
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }
        // Every listType other than MOVIES is labelled as TV shows.
        holder.headerView.setText(movieData.listType == ListType.MOVIES.getId() ? getContext()
                .getString(R.string.movies) : getContext().getString(R.string.tv_shows));

        // Alternating backgrounds apply only in compact list mode: even positions get
        // list_item_selector and odd ones the alternative drawable. setBackground exists only from
        // API 16, so older versions use setBackgroundDrawable.
        if (AppSettings.useCompactList) {
            if (Build.VERSION.SDK_INT < 16) {
                rowView.setBackgroundDrawable(getContext()
                        .getResources()
                        .getDrawable(
                                position % 2 == 0 ? R.drawable.list_item_selector
                                        : R.drawable.list_item_selector_alternative));
            } else {
                rowView.setBackground(getContext()
                        .getResources()
                        .getDrawable(
                                position % 2 == 0 ? R.drawable.list_item_selector
                                        : R.drawable.list_item_selector_alternative));
            }
        }
        // The poster path is read as a local file when posterIsFile is true,
        // otherwise it is appended to imageUrlPrefix.
        if (movieData.posterPath != null) {
            if (movieData.posterIsFile) {
                // load from file
                getImageLoader().displayImage("file://" + movieData.posterPath, holder.coverView,
                        posterOptions);
            } else {
                getAlternativeLoader().displayImage(imageUrlPrefix + movieData.posterPath,
                        holder.coverView, posterOptions);
            }
        } else {
            // When there is no poster, pending loads from both loaders are cancelled, so a late
            // image for the row this view showed before can't overwrite it. The image is then
            // cleared and the no-cover drawable is set as the background.
            getImageLoader().cancelDisplayTask(holder.coverView);
            getAlternativeLoader().cancelDisplayTask(holder.coverView);
            holder.coverView.setImageDrawable(null);
            holder.coverView.setBackgroundResource(noCoverResId);
        }

        return rowView;
    }

    static class FoundEntitiesViewHolder {
        public TextView titleView;
        public TextView headerView;
        public ImageView coverView;
        public View addIcon;
        public View editIcon;
    }

}
