/*
 * Adds a movie to a list: the destination is the current movie list or one the user picks, a
 * confirmation dialog guards against a second entry with the same TMDb id, and saving fills in a
 * default format and shows either a confirmation or the buy-app dialog.
 */
package de.belberel.android.moviecollection.util;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieActivity;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.db.dao.MovieStoreException;
import de.belberel.android.moviecollection.db.entities.ListEntity;
import de.belberel.android.moviecollection.db.entities.ListType;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.ui.dialogs.ChooseDestinationListDialog;
import de.belberel.android.moviecollection.ui.dialogs.MediumAlreadyExistsDialog;

public abstract class MovieListActions {

	/**
	 * The check runs only for a movie with a negative id and a TMDb id; otherwise, or when the
	 * list's table has no movie with that id, it saves at once.
	 */
	public static void addMovieToList(final BaseMovieActivity activity, final Movie movie, final ListEntity list) {
		// ask before adding a movie whose TMDb entry is already in the list
		if (movie.getId() < 0 && movie.hasTmdbId()
				&& MCContext.getDatabase().getMovieDao()
						.getMovieByTmdbId(movie.getTmdbId(), list.getListTableName()) != null) {
			final MediumAlreadyExistsDialog dialog = new MediumAlreadyExistsDialog(activity) {

				@Override
				public void onConfirmAdd() {
					saveMovie(activity, movie, list);
				};
			};
			// Nothing is saved unless the user confirms in this dialog.
			dialog.show();
		} else {
			saveMovie(activity, movie, list);
		}
	}

	private static void saveMovie(final BaseMovieActivity activity, final Movie movie, final ListEntity list) {
		try {
			// A format id of zero or less is replaced by AppSettings.defaultMediaFormat before
			// storing.
			if (movie.getFormatId() <= 0) {
				movie.setFormatId(AppSettings.defaultMediaFormat);
			}
			MCContext.getDatabase().getMovieDao().saveMovie(movie, list);
			activity.showCrouton(R.string.toast_movie_added, de.keyboardsurfer.android.widget.crouton.Style.CONFIRM);
		} catch (MovieStoreException e) {
			// A MovieStoreException from the save shows the buy-app dialog instead of the
			// confirmation message.
			BuyAppDialog.showBuyAppDialog(activity);
		}
	}

	public static void addMovieToChosenList(final BaseMovieActivity activity, final Movie movie, final boolean forceChoose) {
		// With forceChoose false and a movie list open, the movie goes straight to that list;
		// otherwise a chooser limited to movie lists picks the destination, and the duplicate
		// check follows.
		if (CurrentMediumList.getInstance().isMovieList() && !forceChoose) {
			addMovieToList(activity, movie, CurrentMediumList.getInstance().getCurrentList());
		} else {
			new ChooseDestinationListDialog(activity, R.string.dialog_title_add_to_list, ListType.MOVIES) {

				@Override
				public void onListChosen(final ListEntity list) {
					addMovieToList(activity, movie, list);

				};
			}.show();
		}
	}
}
