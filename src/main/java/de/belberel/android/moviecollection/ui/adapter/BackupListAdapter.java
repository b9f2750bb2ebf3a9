/*
 * Binds backup entries to rows that show the entry name and an HTML subtitle with date, format and
 * size. Rows follow the holder pattern: a newly inflated row gets its text views looked up, set to
 * single line and given fonts once, and the holder is stored as the row's tag. A recycled
 * convertView reuses that tag, so only the texts are set again. One DateFormat per adapter formats
 * every entry's date.
 */
package de.belberel.android.moviecollection.ui.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.backup.BackupEntry;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FontCache;
import de.belberel.android.moviecollection.util.FormatUtil;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class BackupListAdapter extends ArrayAdapter<BackupEntry> {
	private final Activity activity;

	/**
	 * Built once per adapter with full date style, medium time style and the default locale,
	 * rather than once per row.
	 */
	private final DateFormat dateFormat = DateFormat.getDateTimeInstance(
			DateFormat.FULL, DateFormat.MEDIUM, Locale.getDefault());

	public BackupListAdapter(final Activity activity, final int row,
			final List<BackupEntry> data) {
		super(activity, row, data);

		this.activity = activity;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		View row = convertView;

		// Only a new row is configured; a recycled row already carries its holder, single-line
		// setting and fonts from when it was first inflated.
		if (row == null) {
			final LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(R.layout.backup_list_item, null);

			final BackupListHolder holder = new BackupListHolder();
			holder.titleView = (TextView) row.findViewById(R.id.txtTitle);
			holder.subtitleView = (TextView) row.findViewById(R.id.txtSubtitle);
			
			
			holder.titleView.setSingleLine();
			holder.subtitleView.setSingleLine();
			// Title and subtitle get different typefaces, regular and light italic, only when the
			// Roboto setting is on at inflation time.
			if (AppSettings.useRobotoFont) {
				FontCache.apply(FontCache.getRegular(activity),
						holder.titleView);
				FontCache.apply(FontCache.getLightItalic(activity),
						holder.subtitleView);
			}

			row.setTag(holder);
		}

		final BackupEntry backupItem = getItem(position);
		final BackupListHolder holder = (BackupListHolder) row.getTag();
		// Name and subtitle are set on every call, because a recycled row still shows the previous
		// entry's texts.
		holder.titleView.setText(backupItem.name);

		// The result has the form "date&nbsp;&nbsp;&nbsp;(FORMAT)&nbsp;&nbsp;&nbsp;(size)". The
		// non-breaking spaces keep the gaps from collapsing in HTML. The date part is dropped when
		// the date is null. The format is green when supported and red otherwise.
		final StringBuilder builder = new StringBuilder();
		// add date if available
		builder.append(
				backupItem.date != null ? dateFormat.format(backupItem.date)
						+ "&nbsp;&nbsp;&nbsp;" : "").append("<font color=\"")
				.append(activity.getResources().getColor(
						backupItem.format.restorable ? R.color.green_b : R.color.red))
				.append("\">(").append(backupItem.format).append(")</font>")
				.append("&nbsp;&nbsp;&nbsp;(")
				.append(FormatUtil.formatSize(backupItem.size)).append(")");

		// Html.fromHtml turns the non-breaking space entities and the font color tag into styled
		// text; the color value is the int that getColor returns, appended as a number.
		holder.subtitleView.setText(Html.fromHtml(builder.toString()));

		return row;
	}

	/**
	 * Cached lookups for one row, kept in the row's tag so findViewById runs only once per
	 * inflated row.
	 */
	static class BackupListHolder {
		public TextView titleView;
		public TextView subtitleView;
	}
}
