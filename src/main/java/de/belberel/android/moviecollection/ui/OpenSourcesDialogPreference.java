/*
 * Shows a preference dialog that lists libraries, one inflated entry per Library, each with a
 * title, a bulleted author list and a description read from an app asset. Callers fill the list
 * through setLibraries, usually with objects from createLibrary, before the dialog opens. Each
 * time the dialog view is bound, onBindDialogView empties the container and rebuilds every entry
 * through createEntryView. The dialog has no negative button and an OK button.
 */
package de.belberel.android.moviecollection.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class OpenSourcesDialogPreference extends DialogPreference {
	private LinearLayout layoutContainer;
	private final LayoutInflater inflater;
	private List<Library> libraries;

	/**
	 * Passing null as the negative button text removes that button, so OK is the only way to close
	 * the dialog with a button.
	 */
	public OpenSourcesDialogPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		inflater = LayoutInflater.from(context);

		setDialogLayoutResource(R.layout.pref_open_sources);
		setNegativeButtonText(null);
		setPositiveButtonText(android.R.string.ok);
	}

	/**
	 * Builds one entry view from the entry layout; the title is hidden when empty, the subtitle is
	 * hidden when authors is null, and the description holds the asset's text with every line
	 * ended by "\n".
	 */
	@SuppressLint("InflateParams")
	private View createEntryView(final Library library) {
		final LinearLayout layoutEntry = (LinearLayout) inflater.inflate(R.layout.pref_open_sources_entry, null);

		final TextView titleView = (TextView) layoutEntry.findViewById(R.id.prefEntryTitle);
		final TextView subTitleView = (TextView) layoutEntry.findViewById(R.id.prefEntrySubTitle);
		final TextView descriptionView = (TextView) layoutEntry.findViewById(R.id.prefEntryDescription);

		setTextOrHide(titleView, library.title);

		if (library.authors != null) {
			// Each ", " separator starts a new bulleted line, so "A, B" becomes " • A\n• B".
			subTitleView.setText(" \u2022 " + library.authors.replaceAll(", ", "\n\u2022 "));
		} else {
			subTitleView.setVisibility(View.GONE);
		}

		InputStream is = null;

		try {
			is = getContext().getAssets().open(library.assetFile);

			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			String line;

			while ((line = r.readLine()) != null) {
				builder.append(line).append("\n");
			}
			descriptionView.setText(builder.toString());

		} catch (final IOException e) {
			// If the asset can't be opened or read, the asset path itself is shown, or the view is
			// hidden when that path is empty.
			setTextOrHide(descriptionView, library.assetFile);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (final IOException e) {
				// ignore
			}
		}

		return layoutEntry;
	}

	public static Library createLibrary(final String title, final String authors, final String assetFile) {
		return new Library(title, authors, assetFile);
	}

	/**
	 * Immutable holder whose package-private fields createEntryView reads directly; assetFile is a
	 * path inside the app's assets.
	 */
	public static class Library {
		final String title;
		final String authors;
		final String assetFile;

		public Library(final String title, final String authors, final String assetFile) {
			this.title = title;
			this.authors = authors;
			this.assetFile = assetFile;
		}
	}

	/**
	 * Hides the view for null or empty text; it never makes a view visible again, which is enough
	 * here because every entry view is freshly inflated.
	 */
	private void setTextOrHide(final TextView textView, final String text) {
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
		}
	}

	public void setLibraries(final List<Library> libraries) {
		this.libraries = libraries;
	}

	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		
		Log.d("OpenSourcesDialog", "onBindDialogView");
		
		layoutContainer = (LinearLayout) view.findViewById(R.id.prefOpenSourcesLinearLayout);
		// Clearing first keeps a second bind of the same dialog from adding each entry twice.
		layoutContainer.removeAllViews();

		// The list must already be set to a non-null value, or this loop throws.
		for (final Library l : libraries) {
			final View entryView = createEntryView(l);
			layoutContainer.addView(entryView);
		}
	}

}
