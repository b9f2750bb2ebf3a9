/*
 * Resolves a scanned barcode through an HTTP code server whose CSV reply is parsed into
 * EanCodeMapping rows. Each row is then given a Movie taken from the cache or loaded from the
 * media repository, and is enriched with the format, barcode, rating, year and collection data
 * from the mapping. All instances share one static HTTP client and cookie store, so cookies
 * persist between lookups for the life of the process. A progress dialog is shown while the task
 * runs. Subclasses receive the mappings, or null, in onCodeResolved on the UI thread.
 */
package de.belberel.android.moviecollection.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.R;
import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.app.EanCodeMapping;
import de.belberel.android.moviecollection.app.TrackingEvent;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.entities.Collection;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.net.tmdb.model.CollectionResult;
import de.belberel.android.moviecollection.util.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

public abstract class EanCodeResolverTask extends BaseActivityTask<String, List<EanCodeMapping>, Activity> {

	private static final CookieStore cookieStore = new BasicCookieStore();
	/**
	 * The cookie spec's validate does nothing, so cookies are stored whatever their domain or
	 * path.
	 */
	private static final CookieSpecFactory cookieSpecFactory = new CookieSpecFactory() {
		public CookieSpec newInstance(final HttpParams httpParams) {
			return new BrowserCompatSpec() {
				@Override public void validate(final Cookie cookie, final CookieOrigin cookieOrigin) {
					// accept cookies without validation
				}
			};
		}
	};

	private static final DefaultHttpClient httpClient;

	static {
		httpClient = new DefaultHttpClient();
		httpClient.setCookieStore(cookieStore);
		httpClient.getCookieSpecs().register("easy", cookieSpecFactory);
		// Selects the "easy" spec registered above as the cookie policy for every request made
		// with this client.
		httpClient.getParams().setParameter("http.protocol.cookie-policy", "easy");
	}

	private final String code;

	private ProgressDialog progressDialog;

	public EanCodeResolverTask(Activity activity, final String code) {
		super(activity);
		this.code = code;
	}

	/**
	 * Parses with a comma separator, double-quote quoting and backslash escapes. A row that throws
	 * or yields null from fromStringArray is logged and skipped. Closing the reader in finally
	 * also closes the wrapped stream.
	 */
	private List<EanCodeMapping> parseCsv(final InputStream inputStream) throws IOException {
		final CSVReader reader = new CSVReader(new InputStreamReader(inputStream), ',', '"', '\\');
		final List<EanCodeMapping> result = new ArrayList<EanCodeMapping>();

		try {
			String[] nextLine = null;
			while ((nextLine = reader.readNext()) != null) {
				Log.d("DbEanCodeResolverTask", "parse: " + Arrays.toString(nextLine) + " -> " + nextLine.length);

				try {
					final EanCodeMapping mapping = EanCodeMapping.fromStringArray(nextLine);
					if (mapping != null) {
						result.add(mapping);
					}
				} catch (Exception e) {
					Log.d("DbEanCodeResolverTask", "Error by parsing", e);
				}
			}
		} finally {
			reader.close();
		}

		return result;
	}

	private void sendTrackingEvent(TrackingEvent trackingEvent) {
		final EasyTracker easyTracker = EasyTracker.getInstance(activity);
		easyTracker.send(MapBuilder.createEvent(trackingEvent.getCategory(), trackingEvent.getAction(),
				trackingEvent.getLabel(), trackingEvent.getValue()).build());
	}

	/**
	 * Fills in each mapping's movie in place, checking the cache before the repository. A
	 * ConnectException or JSONException affects only that mapping, which is left without a movie,
	 * and the loop continues. Other exceptions propagate to resolveCode.
	 */
	private void resolveMovies(final List<EanCodeMapping> mappings) {
		if (mappings != null) {
			for (EanCodeMapping eanCodeMapping : mappings) {
				try {
					Movie movie = null;

					if (CacheManager.hasMovie(eanCodeMapping.getTmdbId())) {
						movie = CacheManager.getMovie(eanCodeMapping.getTmdbId());
					}

					if (movie == null) {
						movie = MCContext.getMediaRepository().loadMovie(eanCodeMapping.getTmdbId(), AppSettings.locale);
					}

					if (movie != null) {
						if (TextUtils.isEmpty(movie.getDescription())) {
							// When the localized record has no description, the English one is
							// loaded by passing a null locale. The comparison is by reference
							// against Locale.ENGLISH.
							if (AppSettings.locale != Locale.ENGLISH) {
								Movie enMovie = MCContext.getMediaRepository().loadMovie(eanCodeMapping.getTmdbId(), null);
								if (enMovie != null) {
									movie.setDescription(enMovie.getDescription());
								}
							}
						}

						movie.setFormatId((int) eanCodeMapping.getMediumFormat());
						movie.setExtendedFormats((int) eanCodeMapping.getExtendedFormat());
						// The barcode is stored as the format name, "|", and the code.
						movie.setBarcode(BarcodeFormat.EAN13 + "|" + eanCodeMapping.getCode());
						if (TextUtils.isEmpty(movie.getCertifications())) {
							if (!TextUtils.isEmpty(eanCodeMapping.getRating())) {
								movie.setCertifications("EN|" + eanCodeMapping.getRating());
							}
						}

						// The mapping's year is used only when the movie has no release date and
						// the year is above 1800, which filters out values such as 0.
						if (movie.getReleaseDate() == null && eanCodeMapping.getYear() > 1800) {
							movie.setYear(eanCodeMapping.getYear());
						}

						if (movie.getCollectionId() != null && movie.getCollectionId() > 0) {
							Collection collection = MCContext.getDatabase().getCollectionDao().load(movie.getCollectionId());
							// The collection is fetched and saved only when it is missing locally
							// or has no movies.
							if (collection == null || (collection != null && collection.getMovies().isEmpty())) {
								final CollectionResult collectionResult = MCContext.getMediaRepository()
										.loadCollection(movie.getCollectionId());
								if (collectionResult != null) {
									MCContext.getDatabase().getCollectionDao().save(new Collection(collectionResult));
								}
							}
						}

						eanCodeMapping.setMovie(movie);
					}
				} catch (ConnectException e) {
					Log.e("DbEanCodeResolverTask", "Connection problem", e);
				} catch (JSONException e) {
					Log.e("DbEanCodeResolverTask", "Error occurred during parsing of response.", e);
				}
			}
		}
	}

	/**
	 * Returns null when the code is null, when nothing is found or when the lookup fails. Any
	 * Throwable is only logged. If resolveMovies throws partway, the parsed mappings are still
	 * returned, and some of them may have no movie.
	 */
	protected List<EanCodeMapping> resolveCode(final String... params) {
		List<EanCodeMapping> result = null;
		String code = this.code;
		if (code != null) {
			// A 12-digit code is padded with a leading zero to 13 digits; for example,
			// 123456789012 becomes 0123456789012.
			if (code.length() == 12) {
				code = "0" + code;
			}

			Log.d("DbEanCodeResolverTask", "Resolve code [code=" + code + "]");
			sendTrackingEvent(TrackingEvent.TITLE_SEARCH_INITIATED_DB);

			List<EanCodeMapping> mappings = null;

			try {
				// The system property moviecollection.codeserver.url, read here, points the lookup at
				// another code server (e.g. a local stand-in); it must end with "/".
				final String requestUrl = String
						.format(System.getProperty("moviecollection.codeserver.url", "http://codes.example/")
								+ "mc/get_code.php?code=%s&key=YOUR_API_KEY",
								URLEncoder.encode(code, "UTF-8"));
				final HttpGet request = new HttpGet(requestUrl);
				final HttpResponse httpResponse = httpClient.execute(request);
				final HttpEntity entity = httpResponse.getEntity();

				InputStream inputStream = entity.getContent();
				mappings = parseCsv(inputStream);
				inputStream.close();

				resolveMovies(mappings);

				Log.d("DbEanCodeResolverTask", "Resolve code result: " + Arrays.toString(mappings.toArray()));
			} catch (Throwable e) {
				Log.w("DbEanCodeResolverTask", "Error on code resolution [code=" + code + "]", e);
			}

			result = mappings == null || mappings.isEmpty() ? null : mappings;
		}

		return result;
	}

	@Override
	public void detach() {
		dismissProgressDialog();
		super.detach();
	}

	@Override
	public void attach(final Activity activity) {
		super.attach(activity);
		showProgressDialog();
	}

	/**
	 * Called on the UI thread with the non-empty mappings, or with null.
	 */
	public abstract void onCodeResolved(final List<EanCodeMapping> codeMappings);

	protected void showProgressDialog() {
		if (activity != null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activity.getString(R.string.dialog_resolving_code_please_wait, code));
			progressDialog.show();
		}
	}

	@Override protected void onPostExecute(final List<EanCodeMapping> result) {
		onResult(result);
	}

	/**
	 * onCodeResolved is called even for a null result, but the found event is sent only for a
	 * non-empty one. The task is unregistered in finally.
	 */
	protected void onResult(final List<EanCodeMapping> result) {
		super.onPostExecute(result);
		try {
			onCodeResolved(result);
			if (result != null && !result.isEmpty()) {
				sendTrackingEvent(TrackingEvent.TITLE_SEARCH_FOUND_DB);
			}
		} finally {
			TaskRegistry.getInstance().unregister("DbEanCodeResolverTask");
		}
	}

	@Override protected void onPreExecute() {
		super.onPreExecute();
		showProgressDialog();
	}

	protected void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException ex) {
				final EasyTracker easyTracker = EasyTracker.getInstance(activity);
				easyTracker.send(MapBuilder.createException(new StandardExceptionParser(activity, null).getDescription(
					Thread.currentThread().getName(), ex), false).build());
			}
		}
	}

	@Override protected List<EanCodeMapping> doInBackground(final String... params) {
		return resolveCode(params);
	}
}
