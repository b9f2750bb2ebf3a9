/*
 * Fills a movie's detail screen with characters, collection, certification and trailers. It reads
 * caches and the database first and fetches only what is still missing from the media repository.
 * load() runs on the UI thread, shows what it can at once and clears the matching flag; only if a
 * flag is still set does it show the progress bar and execute the task. doInBackground runs the
 * flagged loaders, each posting view updates through runOnUiThread and keeping changed data for
 * onPostExecute. onPostExecute persists that data unless the current list is public.
 */
package de.belberel.android.moviecollection.tasks;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.activities.BaseMovieDetailsActivity;
import de.belberel.android.moviecollection.activities.detail.ActorImagesViewHandler;
import de.belberel.android.moviecollection.activities.detail.ActorViewHandler;
import de.belberel.android.moviecollection.activities.detail.CertificationViewHandler;
import de.belberel.android.moviecollection.activities.detail.ReloadProgressBarHandler;
import de.belberel.android.moviecollection.activities.listeners.CollectionClickListener;
import de.belberel.android.moviecollection.app.CurrentMediumList;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.dao.ActorDao;
import de.belberel.android.moviecollection.db.dao.CollectionDao;
import de.belberel.android.moviecollection.db.dao.MovieDao;
import de.belberel.android.moviecollection.db.entities.Actor;
import de.belberel.android.moviecollection.db.entities.Character;
import de.belberel.android.moviecollection.db.entities.Collection;
import de.belberel.android.moviecollection.db.entities.MediumBase;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.net.tmdb.TmdbClient;
import de.belberel.android.moviecollection.net.tmdb.model.CollectionResult;
import de.belberel.android.moviecollection.net.tmdb.model.CreditsResult;
import de.belberel.android.moviecollection.net.tmdb.model.MovieReleasesResult;
import de.belberel.android.moviecollection.net.tmdb.model.MovieTrailersResult;
import de.belberel.android.moviecollection.net.tmdb.model.TrailerData;
import de.belberel.android.moviecollection.ui.dialogs.ChooseTrailerDialog;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.Threshold;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Task that loads all additional movie information.
 * 
 */
public class MovieDetailsTask extends AsyncTask<Movie, Integer, Movie> {
	/**
	 * Holds the lazily opened readable database that load() and the background loaders share;
	 * doInBackground closes it at the end.
	 */
	private final AtomicReference<SQLiteDatabase> database = new AtomicReference<SQLiteDatabase>();
	private final BaseMovieDetailsActivity activity;
	private final ReloadProgressBarHandler listener;
	private final ImageLoader imageLoader;
	private final ActorViewHandler characterCallbacks;
	private final ActorImagesViewHandler castCallbacks;
	private final CertificationViewHandler resultCallbacks;
	private final ImageView posterView;
	private final TextView titleView;
	private final ImageView trailerButton;
	/**
	 * Each flag starts true and is cleared by load() when that data is already at hand;
	 * doInBackground runs only the loaders whose flag is still set.
	 */
	private boolean loadCharacters = true;
	private boolean loadCollection = true;
	private boolean loadCertifications = true;
	private boolean loadTrailer = true;
	/**
	 * Changes found in the background that saveResults persists; each stays null when nothing
	 * changed.
	 */
	private Movie updatedMovie = null;
	private Collection movieCollection = null;
	private List<Character> movieCharacters = null;

	public MovieDetailsTask(final BaseMovieDetailsActivity activity, final ReloadProgressBarHandler listener,
			final ImageLoader imageLoader, final ActorViewHandler callbacks,
			final ActorImagesViewHandler castCallbacks, final CertificationViewHandler resultCallbacks,
			final ImageView posterView, final TextView titleView, final ImageView trailerButton) {
		this.activity = activity;
		this.listener = listener;
		this.imageLoader = imageLoader;
		characterCallbacks = callbacks;
		this.castCallbacks = castCallbacks;
		this.resultCallbacks = resultCallbacks;

		this.posterView = posterView;
		this.titleView = titleView;
		this.trailerButton = trailerButton;
	}

	private SQLiteDatabase openDatabase() {
		// Reopens when no database was opened yet or the held one was closed, for example by
		// load() or a finished doInBackground.
		if (database.get() == null || !database.get().isOpen()) {
			database.set(MCContext.getDatabase().getReadableDatabase());
		}
		return database.get();
	}

	/**
	 * Picks the release for the app locale's country, falls back to Germany for AT, CH and LI, and
	 * then to the US. For example, a de_CH locale with no Swiss certification uses the German
	 * release, and country "DE" with certification "12" gives "DE|12". The movie is changed and
	 * rebound only when that string differs. onUiThread says whether binding must be posted to the
	 * UI thread.
	 */
	private void applyCertifications(final Movie movie, MovieReleasesResult releasesResult, boolean onUiThread) {
		MovieReleasesResult.MovieRelease release = releasesResult.getReleasesByCountry().get(
				AppSettings.locale.getCountry());
		if ((release == null || TextUtils.isEmpty(release.getCertification()))
				&& (AppSettings.locale.getCountry().equalsIgnoreCase("AT")
						|| AppSettings.locale.getCountry().equalsIgnoreCase("CH") || AppSettings.locale
							.getCountry().equalsIgnoreCase("LI"))) {
			Log.d("LoadAdditionalMovieDeta", "no locale release for:" + AppSettings.locale.getCountry()
					+ ". Fallback to German...");
			release = releasesResult.getReleasesByCountry().get(Locale.GERMANY.getCountry());
		}
		if ((release == null || TextUtils.isEmpty(release.getCertification()))) {
			Log.d("LoadAdditionalMovieDeta", "no locale release for:" + AppSettings.locale.getCountry());
			release = releasesResult.getReleasesByCountry().get(Locale.US.getCountry());
		}

		if (release != null) {
			if (!TextUtils.isEmpty(release.getCertification())) {
				final String certifications = release.getCountry() + "|" + release.getCertification();
				if (!certifications.equals(movie.getCertifications())) {
					movie.setCertifications(certifications);
					// Only a private list gets the movie updated in the current list and marked
					// for saving; a public list just shows the new value.
					if (!CurrentMediumList.getInstance().isPublicList()) {
						CurrentMediumList.getInstance().updateMedium(movie);
						updatedMovie = movie;
					}
					if (onUiThread) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								resultCallbacks.bind(movie);
							}
						});
					} else {
						resultCallbacks.bind(movie);
					}
				}
			}
			// A movie with no release date takes its year from the chosen release, which also
			// marks it for saving.
			if (movie.getReleaseDate() == null && release.getReleaseDate() != null) {
				movie.setYear(MediumBase.getDateInt(release.getReleaseDate()));
				updatedMovie = movie;
			}
		}
	}

	private void playTrailer(final TrailerData trailer) {
		Log.v("LoadAdditionalMovieDeta", "play movie trailer:" + trailer);
		// If no activity handles the view intent, the exception is only logged.
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(String.format("http://www.youtube.com/watch?v=%s", trailer.getSource())));
			activity.startActivity(myIntent);
			Log.d("LoadAdditionalMovieDeta", "start YouTube Activity ....");
		} catch (Exception e) {
			// Intent not available?
			Log.i("LoadAdditionalMovieDeta", "Cannot play trailer", e);
		}
	}

	/**
	 * Actor lines have the form id#...#character, and the character name is the last field, so
	 * "12#Hero" becomes Character("Hero", 1, actor 12). Each actor is looked up in the cache and
	 * then in the database, and found actors are numbered from 1 in line order.
	 */
	private void loadCharacters(final Movie movie) {
		Log.v("LoadAdditionalMovieDeta", "load character details");
		if (movie.getActors() != null) {
			// Every "$\n" sequence is removed before the text is split into lines.
			final String actorLine = movie.getActors().replace("$\n", "");
			final String[] actorLines = actorLine.split("\n");
			movie.setCharacters(new ArrayList<Character>());
			int i = 1;
			for (String line : actorLines) {
				String[] entries = line.split("#");
				if (entries.length >= 2) {
					try {
						int actorId = Integer.parseInt(entries[0]);
						Actor actor = CacheManager.getActor(actorId);
						if (actor == null) {
							actor = ActorDao.loadActor(actorId, openDatabase());
							CacheManager.putActor(actor);
						}
						// The first actor missing from both cache and database ends the walk. The
						// full cast is then fetched and replaces both the actors string and the
						// characters. It is also kept in movieCharacters for saving.
						if (actor == null) {
							if (Threshold.reachesLimit(Log.VERBOSE)) {
								Log.v("LoadAdditionalMovieDeta", "Actor not exists in DB. Load it from tmdb...");
							}
							CreditsResult result = MCContext.getMediaRepository().loadMovieCredits(
									movie.getTmdbId().intValue());
							if (result != null && result.getCast() != null && !result.getCast().isEmpty()) {
								CacheManager.putMovieCredits(movie.getTmdbId().intValue(), result);
								movie.setActors(TmdbClient.buildActorsString(result.getCast(), 10));
								movie.setCharacters(result.getCast());
								movieCharacters = result.getCast();
							}
							break;
						} else {
							movie.getCharacters().add(
									new Character(entries[entries.length - 1], i++, actor));
						}
					} catch (Exception e) {
						// A non-numeric id or a failed lookup drops only that line; later lines
						// are still read.
						Log.w("LoadAdditionalMovieDeta", "Could not load character data: " + line + ". "
								+ e.getMessage());
					}
				}
			}
			// The views are bound on the UI thread in every case, even when the character list
			// stayed empty.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					characterCallbacks.bind(movie, null);
					castCallbacks.bind(movie, imageLoader, null);
				}
			});
		}
	}

	/**
	 * Any failure, including a null collection id, is swallowed and leaves the collection neither
	 * shown nor saved.
	 */
	private void loadCollection(final Movie movie) {
		try {
			CollectionResult collectionResult = MCContext.getMediaRepository().loadCollection(
					movie.getCollectionId().intValue());
			if (collectionResult != null) {
				Collection collection = new Collection(collectionResult);
				movie.setCollection(collection);
				movieCollection = collection;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCollection(movie);
					}
				});
			}
		} catch (Exception ce) {
		}
	}

	private void loadCertifications(final Movie movie) {
		try {
			// Runs in the background, so binding is posted to the UI thread; a JSON error is
			// dropped without logging.
			applyCertifications(movie, MCContext.getMediaRepository().loadMovieReleases(movie.getTmdbId()), true);
		} catch (ConnectException ce) {
			Log.e("LoadAdditionalMovieDeta", "Connection problem", ce);
		} catch (JSONException e) {
		}
	}

	/**
	 * Asks for trailers in the app locale first, and when that gives none, asks again with a null
	 * locale. Any non-null result is handed to showTrailers on the UI thread.
	 */
	private void loadTrailers(final Movie movie) {
		MovieTrailersResult result = null;
		try {
			result = MCContext.getMediaRepository().loadMovieTrailers(movie.getTmdbId().intValue(),
					AppSettings.locale);
		} catch (ConnectException ce) {
			Log.e("LoadAdditionalMovieDeta", "Connection problem", ce);
		} catch (JSONException e) {
			Log.e("LoadAdditionalMovieDeta", "", e);
		}
		if (result == null || result.getTrailers() == null || result.getTrailers().isEmpty()) {
			try {
				result = MCContext.getMediaRepository().loadMovieTrailers(movie.getTmdbId().intValue(), null);
			} catch (ConnectException ce) {
				Log.e("LoadAdditionalMovieDeta", "Connection problem", ce);
			} catch (JSONException e) {
				Log.e("LoadAdditionalMovieDeta", "", e);
			}
		}
		if (result != null) {
			final List<TrailerData> trailers = result.getTrailers();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showTrailers(trailers);
				}
			});
		}
	}

	/**
	 * The collection backdrop goes into the poster view only while that view is GONE, so a visible
	 * poster is kept. Both views open the collection on click, and the listener gets the intent's
	 * close_collection extra.
	 */
	private void showCollection(Movie movie) {
		if (movie.getCollection() != null) {
			final CollectionClickListener collectionClickListener = new CollectionClickListener(
					this.activity, movie.getCollection(), activity.getIntent().getExtras()
							.getBoolean("close_collection", false));

			if (posterView != null && !TextUtils.isEmpty(movie.getCollection().getBackdrop())
					&& posterView.getVisibility() == View.GONE) {
				String uri = MCContext.getMediaRepository().getBackdropUrl(movie.getCollection().getBackdrop(),
						false, activity);
				if (uri != null) {
					posterView.setVisibility(View.VISIBLE);
					posterView.setOnClickListener(collectionClickListener);
					imageLoader.displayImage(uri, posterView, (DisplayImageOptions) null);
				}
			}
			if (titleView != null) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setOnClickListener(collectionClickListener);
				titleView.setText(movie.getCollection().getName());
			}
		}
	}

	/**
	 * Loaders run in a fixed order: characters, collection, certifications, then trailers. The
	 * finally block closes the shared database even if one of them throws.
	 */
	@Override
	protected Movie doInBackground(Movie... params) {
		final Movie movie = params[0];

		try {
			if (loadCharacters) {
				loadCharacters(movie);
			}
			if (loadCollection) {
				loadCollection(movie);
			}
			if (loadCertifications) {
				loadCertifications(movie);
			}
			if (loadTrailer) {
				loadTrailers(movie);
			}
		} finally {
			if (database.get() != null && database.get().isOpen()) {
				database.get().close();
			}
		}

		return movie;
	}

	@Override
	protected void onPostExecute(final Movie movie) {
		saveResults(movie);
	}

	/**
	 * Saves only for a private list and a movie with a positive id. At most 13 characters that
	 * have an actor are persisted: with 20 cast entries, 15 of them with actors, the first 13 of
	 * those 15 are saved. The writable database is reopened before a write if an earlier DAO call
	 * closed it, and closed at the end.
	 */
	protected void saveResults(final Movie movie) {
		this.listener.hideProgressBar();

		if (!CurrentMediumList.getInstance().isPublicList() && movie.getId() > 0) {
			SQLiteDatabase database = MCContext.getDatabase().getWritableDatabase();
			if (updatedMovie != null) {
				try {
					MovieDao.persistMovies(Arrays.asList(updatedMovie), database, updatedMovie.getSourceList());
				} catch (Exception e) {
					Log.e("LoadAdditionalMovieDeta", "onPostExecute", e);
				}
			}
			if (movieCollection != null) {
				try {
					CollectionDao.persist(movieCollection, database);
				} catch (Exception e) {
					Log.e("LoadAdditionalMovieDeta", "onPostExecute", e);
				}
			}
			if (movieCharacters != null && !movieCharacters.isEmpty()) {
				int saveCastCount = 0;
				for (Character character : movieCharacters) {
					if (character.getActor() != null) {
						saveCastCount++;
						if (saveCastCount <= 13) {
							if (!database.isOpen()) {
								database = MCContext.getDatabase().getWritableDatabase();
							}
							try {
								ActorDao.persist(character.getActor(), database);
							} catch (Exception e) {
								Log.e("LoadAdditionalMovieDeta", "onPostExecute", e);
							}
						}
					}
				}
			}
			if (database.isOpen()) {
				database.close();
			}
		}
	}

	/**
	 * Must run on the UI thread; load() and loadTrailers both call it from there. The button fades
	 * in, and a click plays a single trailer directly, opens a chooser for several, and does
	 * nothing for an empty list.
	 */
	public void showTrailers(final List<TrailerData> trailers) {
		Log.v("LoadAdditionalMovieDeta", "handle trailer data:" + trailers);

		MovieDetailsTask.this.trailerButton.setAlpha(0.8f);
		MovieDetailsTask.this.trailerButton.setVisibility(View.VISIBLE);
		MovieDetailsTask.this.trailerButton.startAnimation(AnimationUtils.loadAnimation(this.activity,
				R.anim.youtube_fadein));
		MovieDetailsTask.this.trailerButton.setClickable(true);
		MovieDetailsTask.this.trailerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// fire haptic feedback
				MovieDetailsTask.this.trailerButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (trailers.size() == 1) {
					playTrailer(trailers.get(0));
				} else if (trailers.size() > 1) {
					new ChooseTrailerDialog(activity, trailers) {

						@Override
						public void onTrailerChosen(TrailerData trailer) {
							if (trailer != null) {
								playTrailer(trailer);
							}
						}
					}.show();
				}
			}

		});
	}

	/**
	 * Called on the UI thread in place of execute, since it binds views before deciding whether
	 * background work is needed. A movie without a TMDb id only has its certification view bound.
	 */
	public void load(Movie movie) {
		if (movie != null && movie.hasTmdbId()) {
			if (movie.getCharacters() != null) {
				// dismiss loading actors
				characterCallbacks.bind(movie, null);
				castCallbacks.bind(movie, imageLoader, null);
				loadCharacters = false;
			} else if (movie.getActors() != null && movie.getActors().startsWith("$\n")) {
				CreditsResult cachedResult = CacheManager.getMovieCredits(movie.getTmdbId());
				if (cachedResult != null) {
					movie.setCharacters(cachedResult.getCast());
					// dismiss loading actors
					characterCallbacks.bind(movie, null);
					castCallbacks.bind(movie, imageLoader, null);
					loadCharacters = false;
				}
			}
			if (movie.getCollection() != null) {
				showCollection(movie);
				loadCollection = false;
			} else if (movie.getCollectionId() != null && movie.getCollectionId() > 0) {
				Collection collection = CollectionDao.loadCollection(movie.getCollectionId(),
						openDatabase());
				// A stored collection counts only if it lists movies; otherwise it is fetched
				// again in the background.
				if (collection != null && !collection.getMovies().isEmpty()) {
					movie.setCollection(collection);
					showCollection(movie);
					loadCollection = false;
				}
			}
			// Certifications are looked at only when missing or equal to "X" in any letter case;
			// any other value counts as done. In that case a non-empty value starting with the
			// device country is bound as it is. Failing that, cached releases are applied, and
			// failing both the load stays flagged.
			if (movie.getCertifications() == null || movie.getCertifications().toUpperCase().equals("X")) {
				if (!TextUtils.isEmpty(movie.getCertifications())
						&& movie.getCertifications().startsWith(Locale.getDefault().getCountry())) {
					loadCertifications = false;
					resultCallbacks.bind(movie);
				} else if (CacheManager.hasMovieReleases(movie.getTmdbId())) {
					loadCertifications = false;
					applyCertifications(movie, CacheManager.getMovieReleases(movie.getTmdbId()), false);
				}
			} else {
				loadCertifications = false;
			}
			// A stored trailer URL is shown as a single trailer; otherwise cached trailers are
			// used when present.
			if (movie.getTrailerUrl() != null && !movie.getTrailerUrl().isEmpty()) {
				showTrailers(Arrays.asList(TrailerData.fromSource(movie.getTrailerUrl())));
				loadTrailer = false;
			} else if (CacheManager.hasMovieTrailers(movie.getTmdbId())) {
				showTrailers(CacheManager.getMovieTrailers(movie.getTmdbId().intValue()));
				loadTrailer = false;
			}

			// When nothing is left to load, the task is never executed, so the database that
			// load() may have opened is closed here.
			if (loadCharacters || loadCollection || loadCertifications || loadTrailer) {
				this.listener.showProgressBar();
				execute(movie);
			} else {
				if (database.get() != null) {
					database.get().close();
				}
			}
		} else {
			resultCallbacks.bind(movie);
		}
	}
}
