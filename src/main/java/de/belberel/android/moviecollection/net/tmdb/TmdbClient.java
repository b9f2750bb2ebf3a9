/*
 * Fetches movie, series, season, person, credit, image, trailer and configuration data as JSON
 * over HTTP, turns it into the app's entity or result objects, and builds image URLs from a stored
 * image configuration. Each loader follows the same path: a URL from TmdbUrls, the body from
 * requestJson, optional verbose logging, a model parse, and for several loaders a write into
 * CacheManager. The image configuration lives in a static field shared by all instances. The
 * constructor seeds it from the DAO, and getConfiguration reloads it through a blocking AsyncTask
 * when it is missing, inconsistent or older than two days, then saves it back. Poster and backdrop
 * size tokens are chosen once per instance by findSizeForWidth and then reused.
 */
package de.belberel.android.moviecollection.net.tmdb;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.app.ListCategory;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.dao.TMDBConfigurationDAO;
import de.belberel.android.moviecollection.db.entities.Actor;
import de.belberel.android.moviecollection.db.entities.Character;
import de.belberel.android.moviecollection.db.entities.Crew;
import de.belberel.android.moviecollection.db.entities.Episode;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.db.entities.Season;
import de.belberel.android.moviecollection.db.entities.Series;
import de.belberel.android.moviecollection.db.entities.TMDBConfiguration;
import de.belberel.android.moviecollection.net.tmdb.model.ActorCredits;
import de.belberel.android.moviecollection.net.tmdb.model.CollectionResult;
import de.belberel.android.moviecollection.net.tmdb.model.ConfigurationResult;
import de.belberel.android.moviecollection.net.tmdb.model.CreditsResult;
import de.belberel.android.moviecollection.net.tmdb.model.MovieDetails;
import de.belberel.android.moviecollection.net.tmdb.model.MovieImagesResult;
import de.belberel.android.moviecollection.net.tmdb.model.MovieReleasesResult;
import de.belberel.android.moviecollection.net.tmdb.model.MovieResultList;
import de.belberel.android.moviecollection.net.tmdb.model.MovieTrailersResult;
import de.belberel.android.moviecollection.net.tmdb.model.PersonDetails;
import de.belberel.android.moviecollection.net.tmdb.model.SearchMoviePage;
import de.belberel.android.moviecollection.net.tmdb.model.SeasonBaseResult;
import de.belberel.android.moviecollection.net.tmdb.model.SeasonDetailsResult;
import de.belberel.android.moviecollection.net.tmdb.model.SeasonEpisodeBaseResult;
import de.belberel.android.moviecollection.net.tmdb.model.SeriesDetailsResult;
import de.belberel.android.moviecollection.net.tmdb.model.SortedSearchMoviePage;
import de.belberel.android.moviecollection.net.tmdb.model.SortedSearchSeriesPage;
import de.belberel.android.moviecollection.util.AppSettings;
import de.belberel.android.moviecollection.util.FormatUtil;
import de.belberel.android.moviecollection.util.Threshold;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class TmdbClient {

    /**
     * Captures the run of digits at the end of a size token, so "w342" yields "342". For
     * "original" the match is empty, so parseInt throws and findSizeForWidth skips that token.
     */
    private static final Pattern TRAILING_NUMBER_PATTERN = Pattern.compile("([\\d]*)$");
    /**
     * Parses air dates written as year-month-day. When a string fails to parse, callers catch the
     * ParseException and keep a null date.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Static, so every TmdbClient shares one configuration. The first constructor call seeds it
     * from the DAO, and getConfiguration replaces it later.
     */
    private static TMDBConfiguration configuration = null;

    private final AndroidHttpClient httpClient;

    private TMDBConfigurationDAO configDao = null;

    /**
     * Size token chosen on the first getPosterUrl call. It is never recomputed by this instance,
     * even when a later call passes another activity.
     */
    private String posterSize = null;

    /**
     * Size token chosen on the first getBackdropBaseUrl call. Later calls reuse it whatever
     * useMinimalSide or activity they pass.
     */
    private String backdropSize = null;

    /**
     * Only reads the DAO while the shared configuration is null. If the DAO returns null, the
     * first getConfiguration call fetches the configuration from the network instead.
     */
    public TmdbClient(TMDBConfigurationDAO configDao) {
        super();
        this.configDao = configDao;

        if (configuration == null) {
            configuration = this.configDao.getConfiguration();
        }

        httpClient = AndroidHttpClient.newInstance("Mozilla/5.0 (compatible; MSIE 9.0)");
        // Connection and socket read timeouts are both 10000 ms, so a stalled request fails after
        // about ten seconds.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
    }

    /**
     * Returns the whole body as UTF-8 text with "\n" after every line. It returns null when the
     * request fails for any reason other than a ConnectException, which reaches the caller.
     */
    private String requestJson(String request) throws ConnectException {
        String result = null;
        HttpGet httpGet = new HttpGet(request);
        httpGet.setHeader("Accept", "application/json");

        StringBuilder strBuilder = new StringBuilder();
        InputStream inputStream = null;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so each one is added back. An empty body
                // yields "". Callers that test with TextUtils.isEmpty treat that as no data, while
                // callers that only test for null hand it to JSONObject, which throws
                // JSONException.
                strBuilder.append(line + "\n");
            }
            result = strBuilder.toString();
        } catch (ConnectException cexp) {
            // connection failures are passed on to the caller
            throw cexp;
        } catch (Exception exp) {
            // Any other failure, such as a non-connect IOException, is only logged, and the method
            // returns null.
            Log.e("TmdbClient", "Error during sending TMDB request", exp);
        } finally {
            // The stream is closed in every case, and a failure while closing is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception exp) {
                }
            }
        }
        return result;
    }

    /**
     * Produces a "$\n" header followed by one line per cast member whose actor has a non-empty
     * name: "id#name", with "#character" appended when a character is set. Each listed actor is
     * also stored in CacheManager. The stop test uses the list index c, not the number of entries
     * written. With maxActors 10, the loop stops after writing the first qualifying member at
     * index 10 or later, so up to 11 entries can appear.
     */
    public static String buildActorsString(List<Character> characters, int maxActors) {
        StringBuilder sb = new StringBuilder("$\n");
        for (int c = 0; c < characters.size(); c++) {
            Character character = characters.get(c);
            if (character.getActor() != null && !TextUtils.isEmpty(character.getActor().getName())) {
                CacheManager.putActor(character.getActor());
                sb.append(c > 0 ? "\n" : "").append(character.getActor().getId());
                sb.append("#").append(character.getActor().getName());
                if (!TextUtils.isEmpty(character.getCharacter())) {
                    sb.append("#").append(character.getCharacter());
                }
                if (c >= maxActors) {
                    break;
                }
            }
        }

        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Collects the names of crew members whose job equals jobName, ignoring case, and joins them
     * with "\n". For jobs Director (A), director (B) and Producer (C), asking for "Director" gives
     * "A\nB". It returns null when nothing matches.
     */
    private String buildCrewNames(List<Crew> crew, String jobName) {
        StringBuilder builder = new StringBuilder();
        for (int c = 0; c < crew.size(); c++) {
            Crew element = crew.get(c);
            if (jobName.equalsIgnoreCase(element.getJob())) {
                if (!TextUtils.isEmpty(element.getName())) {
                    builder.append(builder.length() > 0 ? "\n" : "").append(element.getName());
                }
            }
        }
        return builder.length() == 0 ? null : builder.toString();
    }

    /**
     * Turns season summaries into Season objects, each with the default media format and a null
     * date when the air date fails to parse. It then sorts them by ascending season number, so a
     * response listing seasons 2, 0, 1 comes back as 0, 1, 2.
     */
    private List<Season> toSeasons(List<SeasonBaseResult> seasonResults) {
        List<Season> seasonList = new ArrayList<Season>();
        for (SeasonBaseResult brs : seasonResults) {
            Date releasedDate = null;
            try {
                releasedDate = DATE_FORMAT.parse(brs.getAirDate());
            } catch (ParseException pexp) {
            }

            Season season = new Season(brs.getSeasonNumber(), brs.getPosterPath(), releasedDate,
                    AppSettings.defaultMediaFormat);
            seasonList.add(season);
        }

        Collections.sort(seasonList, new Comparator<Season>() {
            @Override
            public int compare(Season lhs, Season rhs) {
                // Compares with explicit branches rather than subtraction, which returns -1, 0 or
                // 1.
                return lhs.getSeasonNumber() > rhs.getSeasonNumber() ? 1 : lhs.getSeasonNumber() < rhs
                        .getSeasonNumber() ? -1 : 0;
            }
        });

        return seasonList;
    }

    /**
     * Splits the first min(text length, maxSize) characters into pieces of at most size
     * characters. Text of 4500 characters with size 2000 gives (4500 + 1999) / 2000 = 3 pieces, of
     * 2000, 2000 and 500 characters. Empty text gives an empty array, and a size of zero throws
     * ArithmeticException.
     */
    public static String[] chunk(String text, int size, int maxSize) {
        char[] chars = text.toCharArray();
        int length = Math.min(chars.length, maxSize);
        String[] chunks = new String[(length + size - 1) / size];

        for (int i = 0, c = 0; i < length; i += size, c++) {
            chunks[c] = new String(chars, i, Math.min(size, length - i));
        }

        return chunks;
    }

    /**
     * Runs loadConfigResponse on an AsyncTask and waits for it with get(), so the calling thread
     * blocks for the whole network round trip. Any exception inside the task is logged and turns
     * into a null result, as does a missing response. Interruption or execution failures of the
     * wait itself reach the caller.
     */
    private TMDBConfiguration reloadConfiguration() throws InterruptedException, ExecutionException {
        return new AsyncTask<String, Void, TMDBConfiguration>() {
            @Override
            protected TMDBConfiguration doInBackground(String... params) {
                TMDBConfiguration result = null;
                try {
                    ConfigurationResult config = loadConfigResponse();
                    if (config != null) {
                        TMDBConfiguration newConfiguration = new TMDBConfiguration();
                        // This timestamp drives the two-day refresh check in getConfiguration.
                        newConfiguration.setLastConfigUpdate(System.currentTimeMillis());

                        // Only the two base URL parameters are stored. The URL builders below read
                        // just "base_url".
                        newConfiguration.setParameter("base_url", config.getBaseUrl());
                        newConfiguration.setParameter("secure_base_url", config.getSecureBaseUrl());

                        newConfiguration.setPosterSizes(config.getPosterSizes());
                        newConfiguration.setBackdropSizes(config.getBackdropSizes());
                        newConfiguration.setProfileSizes(config.getProfileSizes());
                        newConfiguration.setLogoSizes(config.getLogoSizes());
                        result = newConfiguration;
                    }
                } catch (Exception e) {
                    Log.e("TmdbClient", "Error during reload config", e);
                }
                return result;
            }
        }.execute().get();
    }

    /**
     * Returns null when the body is empty or MovieDetails.parse gives null. A malformed body
     * throws JSONException. Credits come from CacheManager first and from the network only on a
     * miss. The cast string is capped through buildActorsString with a limit of 10. Director and
     * producer are set only when the crew list is non-empty. The finished movie is cached before
     * it is returned.
     */
    public Movie loadMovie(int id, Locale language) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.movieUrl(id, language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load movie details response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        if (!TextUtils.isEmpty(jsonResponse)) {
            JSONObject jsonResult = new JSONObject(jsonResponse);
            MovieDetails movieResult = MovieDetails.parse(jsonResult);
            if (movieResult != null) {
                Movie movie = new Movie(movieResult);
                CreditsResult creditsResult = CacheManager.getMovieCredits(id);
                if (creditsResult == null) {
                    creditsResult = loadMovieCredits(id);
                }

                if (creditsResult != null) {
                    // Runs even when the credits came from the cache, so the cache entry is
                    // written again.
                    CacheManager.putMovieCredits(id, creditsResult);
                    movie.setActors(buildActorsString(creditsResult.getCast(), 10));
                    movie.setCharacters(creditsResult.getCast());
                    List<Crew> crew = creditsResult.getCrew();
                    if (crew != null && !crew.isEmpty()) {
                        movie.setDirector(buildCrewNames(crew, "Director"));
                        movie.setProducer(buildCrewNames(crew, "Producer"));
                    }
                }
                CacheManager.putMovie(movie);
                return movie;
            }
        }

        return null;
    }

    /**
     * Builds a Season whose first argument is -1 and whose remaining optional fields are null,
     * then replaces its empty episode list with Episodes built from the response. An episode whose
     * air date fails to parse keeps a null date. Unlike loadMovie, nothing is cached here.
     */
    public Season fetchSeason(int seriesId, int seasonNumber, Locale language) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.tvSeasonUrl(seriesId, seasonNumber, language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load season details response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        if (!TextUtils.isEmpty(jsonResponse)) {
            JSONObject jsonResult = new JSONObject(jsonResponse);

            SeasonDetailsResult seasonResult = SeasonDetailsResult.parseDetails(jsonResult);
            if (seasonResult != null) {
                Date releasedDate = null;
                try {
                    releasedDate = DATE_FORMAT.parse(seasonResult.getAirDate());
                } catch (ParseException pexp) {
                }

                Season season = new Season(
                        -1, seasonResult.getId(), null, AppSettings.defaultMediaFormat,
                        seasonResult.getSeasonNumber(),
                        seasonResult.getSeasonName(),
                        seasonResult.getOverview(),
                        seasonResult.getPosterPath(),
                        releasedDate, null, null, null, null, null, new ArrayList<Episode>());

                List<Episode> episodes = new ArrayList<Episode>();
                for (SeasonEpisodeBaseResult brs : seasonResult.getEpisodes()) {
                    Date castDate = null;

                    try {
                        castDate = DATE_FORMAT.parse(brs.getAirDate());
                    } catch (ParseException pexp) {
                    }

                    Episode episode = new Episode(-1, null, null, brs.getEpisodeNumber(), brs.getName(), brs.getOverview(), brs.getStillPath(), null, castDate, null, null);
                    episodes.add(episode);
                }
                season.setEpisodes(episodes);

                return season;
            }
        }

        return null;
    }

    /**
     * Returns null on an empty body. reloadConfiguration uses this to build a fresh
     * TMDBConfiguration.
     */
    public ConfigurationResult loadConfigResponse() throws ConnectException, JSONException {
        String requestURL = TmdbUrls.configurationUrl();
        String jsonResponse = requestJson(requestURL);
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        ConfigurationResult result = null;
        if (!TextUtils.isEmpty(jsonResponse)) {
            JSONObject jsonResult = new JSONObject(jsonResponse);
            result = ConfigurationResult.parse(jsonResult);
        }

        return result;
    }

    /**
     * Fetches credits only; storing them in the cache is left to loadMovie.
     */
    public CreditsResult loadMovieCredits(int movieId) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.movieCreditsUrl(movieId);
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.d("TmdbClient", "request=" + requestURL);
        }

        String jsonResponse = requestJson(requestURL);
        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load movie credits response=" + (jsonResponse != null ? jsonResponse : "null"));
        }

        return !TextUtils.isEmpty(jsonResponse) ? CreditsResult.parse(new JSONObject(jsonResponse)) : null;
    }

    /**
     * Uses the app-wide AppSettings.locale rather than a parameter. Because only null is rejected,
     * an empty body reaches JSONObject and throws JSONException. A parsed result is stored in
     * CacheManager.
     */
    public MovieReleasesResult loadMovieReleases(final Integer movieID) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.movieReleasesUrl(movieID, AppSettings.locale);
        String jsonResponse = requestJson(requestURL);
        MovieReleasesResult result = null;
        if (jsonResponse != null) {
            result = MovieReleasesResult.fromJson(new JSONObject(jsonResponse));
            if (result != null) {
                CacheManager.putMovieReleases(result);
            }
        }

        return result;
    }

    /**
     * Uses AppSettings.locale for the list request. An empty body raises JSONException, and a null
     * body returns null.
     */
    public SearchMoviePage fetchPage(ListCategory category, int pageNumber) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.movieListUrl(category, pageNumber, AppSettings.locale);
        String jsonResponse = requestJson(requestURL);
        return jsonResponse != null ? SearchMoviePage.fromJson(new JSONObject(jsonResponse)) : null;
    }

    public SortedSearchMoviePage searchMovies(String title, String language, Locale local, int pageNumber)
            throws UnsupportedEncodingException, ConnectException, JSONException {
        String requestURL = TmdbUrls.movieSearchUrl(title, language, local, pageNumber);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            if (jsonResponse != null) {
                // Logs the body in 2000-character pieces, at most 500000 characters in total, so a
                // long body is not cut off by the logcat per-entry size limit.
                for (String chunk : chunk(jsonResponse, 2000, 500000)) {
                    Log.v(">>>>>>", chunk);
                }
            }

            Log.v("TmdbClient", "search movie response for title=" + title + ": " + (jsonResponse != null ? jsonResponse : "null"));
        }

        return jsonResponse != null ? SortedSearchMoviePage.fromJson(new JSONObject(jsonResponse)) : null;
    }

    /**
     * Returns null both for a missing body and for a parsed list with no results, so callers only
     * ever receive a non-empty result.
     */
    public MovieResultList searchByExternalId(TmdbUrls.ExternalSource externalIdSource, String externalID, Locale for_language)
            throws ConnectException, JSONException {

        String requestURL = TmdbUrls.findUrl(externalIdSource, externalID, for_language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "search entity by [externalId=" + externalID + "] [resource=" + externalIdSource + "] response: "
                    + (jsonResponse != null ? jsonResponse : "null"));
        }

        if (jsonResponse != null) {
            MovieResultList result = MovieResultList.fromJson(new JSONObject(jsonResponse));
            if (result != null && result.getResultCount() > 0) {
                return result;
            }
        }
        return null;
    }

    /**
     * Like fetchPage, only a null body is mapped to null; an empty body throws JSONException.
     */
    public SortedSearchSeriesPage searchSeries(String name, Locale language, int pageNumber)
            throws UnsupportedEncodingException, ConnectException, JSONException {
        String requestURL = TmdbUrls.tvSearchUrl(name, language, pageNumber);
        String jsonResponse = requestJson(requestURL);
        return jsonResponse != null ? SortedSearchSeriesPage.fromJson(new JSONObject(jsonResponse)) : null;
    }

    /**
     * The poster size is chosen on the first call from AppSettings.getPortraitColumnWidthFromScreen
     * and then reused for the life of this instance, even for other activities. Returns null when
     * posterPath is null or no consistent configuration is available.
     */
    public String getPosterUrl(String posterPath, Activity activity) {
        String posterPathUrl = null;
        if (posterPath != null) {
            // Called for its side effect of refreshing the shared configuration; the return value
            // is ignored.
            getConfiguration();
            if (configuration != null && configuration.isConsistant()) {
                if (posterSize == null) {
                    posterSize = findSizeForWidth(configuration.getPosterSizes(), AppSettings.getPortraitColumnWidthFromScreen(activity
                            .getWindowManager()));
                }
                // Joins base URL, size token and path. With base "B/", size "w342" and path
                // "/p.jpg", the result is "B/w342/p.jpg".
                posterPathUrl = configuration.getParameter("base_url") + posterSize + posterPath;
            }
        }
        return posterPathUrl;
    }

    /**
     * Appends the image path to getBackdropBaseUrl, so it shares that method's once-per-instance
     * size choice.
     */
    public String getBackdropUrl(String posterPath, boolean useMinimalSide, Activity activity) {
        String posterPathUrl = null;
        if (posterPath != null) {
            posterPathUrl = getBackdropBaseUrl(useMinimalSide, activity) + posterPath;
        }
        return posterPathUrl;
    }

    /**
     * The width requested is either the screen's short side or its long side, chosen by
     * useMinimalSide. Returns null when no consistent configuration exists.
     */
    public String getBackdropBaseUrl(boolean useMinimalSide, Activity activity) {
        getConfiguration();
        String baseUrl = null;

        if (configuration != null && configuration.isConsistant()) {
            if (backdropSize == null) {
                backdropSize = findSizeForWidth(
                        configuration.getBackdropSizes(),
                        useMinimalSide ? AppSettings.getScreenMinSide(activity.getWindowManager()) : AppSettings.getScreenLongSide(activity
                                .getWindowManager()));

            }
            baseUrl = configuration.getParameter("base_url") + backdropSize;
        }

        return baseUrl;
    }

    /**
     * Refreshes the shared configuration before returning it. For a consistent one, it reloads
     * only when the last update is more than 172800000 ms old, which is 2 × 24 × 3600 × 1000, two
     * days. A stamp 49 hours old is reloaded, one 47 hours old is kept. In this branch a failed or
     * null reload keeps the old configuration.
     */
    public TMDBConfiguration getConfiguration() {
        if (configuration != null && configuration.isConsistant()) {
            Date lastConfigUpdate = new Date(configuration.getLastConfigUpdate());
            Calendar referenceTime = new GregorianCalendar();
            // the stored configuration is refreshed when it is older than two days
            referenceTime.setTimeInMillis(System.currentTimeMillis() - 172800000L);
            if (referenceTime.getTime().after(lastConfigUpdate)) {
                try {
                    TMDBConfiguration newConfiguration = reloadConfiguration();
                    if (newConfiguration != null) {
                        configuration = newConfiguration;
                        configDao.saveConfiguration(configuration);
                    }
                } catch (Exception e) {
                    Log.e("TmdbClient", "Error occurred during realod TMDB configuration", e);
                }
            }
        } else {
            try {
                // Here the result is assigned even when null, so a failed reload leaves the shared
                // configuration null until the next call tries again.
                configuration = reloadConfiguration();
                if (configuration != null) {
                    configDao.saveConfiguration(configuration);
                }
            } catch (Exception e) {
                Log.e("TmdbClient", "Error occurred during realod TMDB configuration", e);
            }
        }
        return configuration;
    }

    /**
     * Uses AppSettings.locale. A parsed collection is stored in CacheManager.
     */
    public CollectionResult loadCollection(int collectionId) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.collectionUrl(collectionId, AppSettings.locale);
        String jsonResponse = requestJson(requestURL);
        CollectionResult result = null;
        if (jsonResponse != null) {
            result = CollectionResult.parse(new JSONObject(jsonResponse));
            if (result != null) {
                CacheManager.putCollectionInfo(result);
            }
        }

        return result;
    }

    /**
     * Stored through the same putSeriesDetails call that loadMovieImages and loadSeriesImages use.
     */
    public MovieImagesResult loadSeasonImages(int seriesId, int seasonNumber, Locale for_language) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.tvSeasonImagesUrl(seriesId, seasonNumber, for_language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load season images response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        MovieImagesResult movieImages = null;
        if (!TextUtils.isEmpty(jsonResponse)) {
            movieImages = MovieImagesResult.parse(new JSONObject(jsonResponse));
            CacheManager.putSeriesDetails(movieImages);
        }
        return movieImages;
    }

    public MovieImagesResult loadMovieImages(int id, Locale for_language) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.movieImagesUrl(id, for_language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load movie images response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        MovieImagesResult movieImages = null;
        if (!TextUtils.isEmpty(jsonResponse)) {
            movieImages = MovieImagesResult.parse(new JSONObject(jsonResponse));
            CacheManager.putSeriesDetails(movieImages);
        }
        return movieImages;
    }

    /**
     * Walks the size tokens in order, and a null or empty list yields "original". When widthParm
     * is Integer.MAX_VALUE, reaching "original" returns it at once. Otherwise the first numeric
     * token is taken, and each later one not exceeding widthParm replaces it. For an ascending
     * list this ends at the largest size that fits, or at the smallest when none fits. With the
     * experimental flag set, the first token larger than widthParm wins, and "original" is the
     * fallback.
     */
    public String findSizeForWidth(List<String> backdropSizes, int widthParm) {
        String selectedWidth = null;
        if (backdropSizes != null && !backdropSizes.isEmpty()) {
            for (String searchWidth : backdropSizes) {
                if (searchWidth.equals("original") && widthParm == Integer.MAX_VALUE) {
                    return "original";
                }

                Matcher matcher = TRAILING_NUMBER_PATTERN.matcher(searchWidth);
                if (matcher.find()) {
                    try {
                        int candidateWidth = Integer.parseInt(matcher.group(1));

                        // For w92, w154, w185, w342, w500 and width 300, the default branch ends
                        // at w185, while the experimental branch stops at w342.
                        if (AppSettings.experimentalFlag || "original".equalsIgnoreCase(selectedWidth)) {
                            // take the first size that exceeds the requested width
                            if (candidateWidth > widthParm) {
                                selectedWidth = searchWidth;
                                break;
                            }
                        } else if (selectedWidth == null || candidateWidth <= widthParm) {
                            selectedWidth = searchWidth;
                        }
                    } catch (Exception exp) {
                        // Tokens without trailing digits, "original" included, fail to parse and
                        // are skipped. Only tokens other than "original" are logged.
                        if (!searchWidth.equals("original")) {
                            Log.e("TmdbClient", "Error by parsing width string: " + searchWidth + ". ErrorMessage:" + exp.getMessage());
                        }
                    }
                }
            }
        }

        if (selectedWidth == null) {
            selectedWidth = "original";
        }

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.d("TmdbClient", "Found best fit image width. [foundWidthStr=" + selectedWidth + "] [maxWidth=" + widthParm + "]");
        }

        return selectedWidth;
    }

    /**
     * A malformed body throws JSONException from the JSONObject constructor. A JSONException from
     * MovieTrailersResult.fromJson is caught and turned into null. An empty trailer list also
     * gives null, so a non-null result always has trailers, and those are cached under the movie
     * id.
     */
    public MovieTrailersResult loadMovieTrailers(int id, Locale for_language) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.movieTrailersUrl(id, for_language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load movie trailers response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        MovieTrailersResult movieTrailers = null;
        if (!TextUtils.isEmpty(jsonResponse)) {
            JSONObject json = new JSONObject(jsonResponse);
            try {
                movieTrailers = MovieTrailersResult.fromJson(json);
                if (movieTrailers != null && !movieTrailers.getTrailers().isEmpty()) {
                    CacheManager.putCastList(id, movieTrailers.getTrailers());
                } else {
                    movieTrailers = null;
                }
            } catch (JSONException jex) {
                Log.d("TmdbClient", "", jex);
                movieTrailers = null;
            }
        }

        return movieTrailers;
    }

    /**
     * Appends the literal token "original" to the base URL rather than choosing a size. Returns
     * null without a consistent configuration.
     */
    public String getOriginalBaseUrl() {
        String originalImageUrl = null;
        getConfiguration();
        if (configuration != null && configuration.isConsistant()) {
            originalImageUrl = configuration.getParameter("base_url") + "original";
        }
        return originalImageUrl;
    }

    /**
     * Unlike getPosterUrl, it chooses the size afresh on every call and stores nothing. The result
     * ends with the size token, so the caller appends the image path.
     */
    public String getPosterUrlForWidth(int width) {
        String posterPathUrl = null;
        getConfiguration();
        if (configuration != null && configuration.isConsistant()) {
            String thumbSize = findSizeForWidth(configuration.getPosterSizes(), width);
            posterPathUrl = configuration.getParameter("base_url") + thumbSize;
        }
        return posterPathUrl;
    }

    /**
     * Maps the details into a Series whose first argument is -1. Genres are joined with " - ",
     * creators are joined, and networks and origin countries are passed with a limit of 3. The run
     * time is the first listed episode run time, or null when there is none. Seasons come sorted
     * from toSeasons. Nothing is cached.
     */
    public Series fetchSeries(int id, Locale language) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.tvUrl(id, language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load series details response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        if (!TextUtils.isEmpty(jsonResponse)) {
            JSONObject jsonResult = new JSONObject(jsonResponse);
            SeriesDetailsResult seriesResult = SeriesDetailsResult.fromJson(jsonResult);
            if (seriesResult != null) {
                Series series = new Series(
                        -1,
                        seriesResult.getId(),
                        null,
                        seriesResult.getOriginalName(),
                        seriesResult.getName(),
                        seriesResult.getOverview(),
                        seriesResult.getHomepage(),
                        seriesResult.getInProduction(),
                        seriesResult.getPosterPath(),
                        seriesResult.getBackdropPath(),
                        seriesResult.getNumberOfEpisodes(),
                        seriesResult.getNumberOfSeasons(),
                        seriesResult.getVoteAverage(),
                        FormatUtil.joinListWithSeparator("", " - ", seriesResult
                                .getGenres(), -1),
                        FormatUtil.joinList("", seriesResult.getCreatedBy()),
                        FormatUtil.joinListLimit("",
                                seriesResult.getNetworks(), 3),
                        seriesResult.getEpisodeRunTimes() == null
                                || seriesResult.getEpisodeRunTimes().isEmpty() ? null : seriesResult.getEpisodeRunTimes().get(0),
                        FormatUtil.joinListLimit("",
                                seriesResult.getOriginCountries(), 3),
                        null,
                        null, toSeasons(seriesResult.getSeasons()));
                return series;
            }
        }

        return null;
    }

    /**
     * Same flow as loadMovieImages, using the TV images URL.
     */
    public MovieImagesResult loadSeriesImages(int id, Locale for_language) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.tvImagesUrl(id, for_language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load series images response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        MovieImagesResult seriesImages = null;
        if (!TextUtils.isEmpty(jsonResponse)) {
            seriesImages = MovieImagesResult.parse(new JSONObject(jsonResponse));
            CacheManager.putSeriesDetails(seriesImages);
        }
        return seriesImages;
    }

    /**
     * Returns null on an empty body or a null parse. The IMDb id is turned into a string only when
     * present. A parsed actor is stored in CacheManager.
     */
    public Actor loadPerson(int id, Locale for_language) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.personUrl(id, for_language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load actor details response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        Actor actor = null;
        if (!TextUtils.isEmpty(jsonResponse)) {
            PersonDetails actorResult = PersonDetails.parse(new JSONObject(jsonResponse));
            if (actorResult != null) {
                actor = new Actor(
                        actorResult.getId(),
                        actorResult.getName(),
                        actorResult.getProfilePath(),
                        actorResult.getBirthday(),
                        actorResult.getDeathday(),
                        actorResult.getPlaceOfBirth(),
                        actorResult.getBiography(),
                        actorResult.getImdbId() != null ? String.valueOf(actorResult.getImdbId()) : null,
                        actorResult.getHomepage());
                CacheManager.putActor(actor);
            }
        }
        return actor;
    }

    /**
     * Returns the parsed combined credits or null on an empty body; nothing is cached.
     */
    public ActorCredits loadPersonCredits(int id, Locale for_language) throws ConnectException, JSONException {
        String requestURL = TmdbUrls.personCreditsUrl(id, for_language);
        String jsonResponse = requestJson(requestURL);

        if (Threshold.reachesLimit(Log.VERBOSE)) {
            Log.v("TmdbClient", "load actor combined credits response: " + (jsonResponse != null ? jsonResponse : "null"));
        }

        return !TextUtils.isEmpty(jsonResponse) ? ActorCredits.parse(new JSONObject(jsonResponse)) : null;
    }
}
