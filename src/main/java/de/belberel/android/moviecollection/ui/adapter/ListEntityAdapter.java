/*
 * Shows the user's lists as rows with a name and a movie or TV-show icon, and supports reordering
 * by swapping rows. swapItems exchanges the order values of two lists and collects both lists in
 * pendingUpdates. saveChanges later writes each collected list through ListDao and empties the
 * set. Until saveChanges runs, order changes exist only in memory.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.db.dao.ListDao;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.Threshold;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListEntityAdapter extends ArrayAdapter<ListEntity> {

    static class ListEntityViewHolder {
        public TextView textView;
        public ImageView iconView;
    }

    private final BaseMovieActivity activity;
    private final int itemLayoutId;
    /**
     * Lists whose order changed since the last save. Because this is a set, adding an equal entity
     * again does not store it twice.
     */
    private final Set<ListEntity> pendingUpdates = new HashSet<>();

    public ListEntityAdapter(BaseMovieActivity activity, int itemLayoutId, List<ListEntity> list) {
        super(list);
        this.activity = activity;
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * Holds the set's lock while it saves each pending list, with false as the second argument,
     * and while it clears the set afterwards.
     */
    public void saveChanges() {
        ListDao entityDao = MCContext.getDatabase().getListDao();
        synchronized (pendingUpdates) {
            for (ListEntity listEntity : pendingUpdates) {
                entityDao.save(listEntity, false);
            }
            pendingUpdates.clear();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the entity, so it stays with a list when rows move, as hasStableIds
        // requires. A position at or past the end gives -1.
        return position < getCount() ? getItem(position).getId() : -1;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(itemLayoutId, null);
            ListEntityViewHolder viewHolder = new ListEntityViewHolder();
            viewHolder.textView = (TextView) rowView.findViewById(R.id.listItemText);
            viewHolder.iconView = (ImageView) rowView.findViewById(R.id.listItemIcon);
            rowView.setTag(viewHolder);

            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getLight(activity), viewHolder.textView);
            }
        }

        ListEntity listEntity = getItem(position);

        ListEntityViewHolder holder = (ListEntityViewHolder) rowView.getTag();
        holder.textView.setText(listEntity.getListName());

        // Every listType other than MOVIES gets the TV-show icon.
        int iconResId = listEntity.getListType() == ListType.MOVIES.getId() ? R.drawable.ic_movie : R.drawable.ic_tv_show;
        holder.iconView.setBackgroundResource(iconResId);

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        ListEntity listOne = getItem(positionOne);
        ListEntity listTwo = getItem(positionTwo);

        // Exchanges the order values before the rows swap in the adapter, so the saved order
        // matches the new display. For example, orders 2 and 5 become 5 and 2.
        int orderOne = listOne.getOrder();
        listOne.setOrder(listTwo.getOrder());
        listTwo.setOrder(orderOne);

        pendingUpdates.add(listOne);
        pendingUpdates.add(listTwo);
        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d("MediumListListAdapter", "swaped list item order. [one=" + listOne + "] [two=" + listTwo
                    + "]");
        }
        super.swapItems(positionOne, positionTwo);
    }
}
