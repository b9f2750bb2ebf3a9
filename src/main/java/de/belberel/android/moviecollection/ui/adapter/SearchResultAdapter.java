/*
 * Shows movies found for scanned codes as list rows with an add icon, and saves a tapped movie
 * into the current list. getView binds MovieData by position, while the click handler reads
 * movieEntries at the same index, so both lists must line up row for row. addItem skips entries
 * without a positive TMDb id, asks for confirmation when the movie already exists in the current
 * list, and passes the mapping's movie to storeMovie. selectedPositions records tapped rows so
 * their add icon stays hidden when rows are bound again.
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
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.app.EanCodeMapping;
import de.belberel.android.moviecollection.app.MovieData;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.BuyAppDialog;
import de.belberel.android.moviecollection.util.FontCache;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseMovieListAdapter {

    static class SearchResultViewHolder {
        public TextView titleView;
        public ImageView coverView;
        public View addIcon;
    }

    private final BaseMovieActivity movieActivity;
    private final List<EanCodeMapping> movieEntries;
    private final List<Integer> selectedPositions = new ArrayList<Integer>();
    private DisplayImageOptions posterOptions;

    public SearchResultAdapter(BaseMovieActivity activity, int textViewResourceId,
            List<MovieData> movies, List<EanCodeMapping> movieEntries) {
        super(activity, textViewResourceId, movies);
        this.movieActivity = activity;
        this.movieEntries = movieEntries;
    }

    /**
     * Saves into whatever list CurrentMediumList reports at the moment of saving.
     * MovieStoreException is logged and answered with the buy-app dialog; it is not rethrown.
     */
    private void storeMovie(Movie movie) {
        try {
            movieActivity.getMovieStore().getMovieDao().saveMovie(movie, CurrentMediumList.getInstance().getCurrentList());
        } catch (MovieStoreException e) {
            BuyAppDialog.showBuyAppDialog(movieActivity);
            Log.e("EanCodeMappingListAdap", "handleMovieDetailsResult", e);
        }
    }

    private void addItem(final EanCodeMapping mapping) {
        if (mapping.getTmdbId() <= 0) {
            return;
        }

        // The duplicate check is by TMDb id in the current list's table. Choosing "no" or
        // cancelling the dialog leaves the movie unsaved.
        if (MCContext.getDatabase().getMovieDao().getMovieByTmdbId(mapping.getTmdbId(),
                CurrentMediumList.getInstance().getCurrentList().getListTableName()) != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(movieActivity);
            builder.setTitle(R.string.add_movie);
            builder.setMessage(R.string.movie_already_exists_question);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            storeMovie(mapping.getMovie());
                        }
                    });
            builder.setNegativeButton(android.R.string.no, null);
            builder.create().show();
        } else {
            storeMovie(mapping.getMovie());
        }
    }

    /**
     * The options are rebuilt on every size change so they use the new thumb sizes. Until this
     * runs, posterOptions stays null.
     */
    @Override
    public void setPosterSize(int size) {
        super.setPosterSize(size);
        // The loading and failure images come from loadingCoverResId and noCoverResId in the base
        // class. Posters are cached in memory but not on disk.
        posterOptions = new DisplayImageOptions.Builder().showImageOnLoading(loadingCoverResId).showImageOnFail(noCoverResId).showImageForEmptyUri(noCoverResId)
                .cacheInMemory(true).cacheOnDisk(false).build();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Only a new row is inflated and gets the poster size. A recycled row keeps the size it
        // had when it was inflated.
        if (rowView == null) {
            LayoutInflater inflater = movieActivity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.movie_search_list_item, null);
            SearchResultViewHolder viewHolder = new SearchResultViewHolder();

            viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtMovieListRowTitle);

            viewHolder.coverView = (ImageView) rowView.findViewById(R.id.imgMovieListRowCover);
            viewHolder.addIcon = rowView.findViewById(R.id.imgAddIcon);

            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getItalic(movieActivity), viewHolder.titleView);
            }

            ViewGroup.LayoutParams params = viewHolder.coverView.getLayoutParams();
            params.height = posterHeight;
            params.width = posterSize;
            viewHolder.coverView.setLayoutParams(params);

            rowView.setTag(viewHolder);
        }

        MovieData movieData = getItem(position);

        SearchResultViewHolder holder = (SearchResultViewHolder) rowView.getTag();
        // The title is escaped before the year markup is added, so a title containing & or < shows
        // as typed after Html.fromHtml.
        StringBuilder titleBuilder = new StringBuilder().append(TextUtils.htmlEncode(movieData.title));

        if (movieData.year != null) {
            titleBuilder.append("&nbsp;&nbsp;&nbsp;").append("<font color=\"")
                    .append(movieActivity.getResources().getColor(R.color.grey_list_year))
                    .append("\"><small>(").append(movieData.year).append(")</small></font>");
        }

        holder.titleView.setText(Html.fromHtml(titleBuilder.toString()));
        // The icon is hidden for positions already tapped. The listener is set again on every
        // bind, so it always captures the current position.
        holder.addIcon.setVisibility(selectedPositions.contains(position) ? View.GONE : View.VISIBLE);
        holder.addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // The position is recorded and the icon hidden right after addItem returns,
                // whatever addItem did, including skipping the entry or leaving the duplicate
                // dialog open.
                addItem(movieEntries.get(position));
                selectedPositions.add(position);
                v.setVisibility(View.GONE);
                CurrentMediumList.clearMediums();
            }
        });

        // Rows here always alternate backgrounds by the parity of their position. setBackground
        // exists only from API 16, so older versions use setBackgroundDrawable.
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
            // image for the row this view showed before can't replace the no-cover background.
            getImageLoader().cancelDisplayTask(holder.coverView);
            getAlternativeLoader().cancelDisplayTask(holder.coverView);
            holder.coverView.setImageDrawable(null);
            holder.coverView.setBackgroundResource(noCoverResId);
        }
        return rowView;
    }

}
