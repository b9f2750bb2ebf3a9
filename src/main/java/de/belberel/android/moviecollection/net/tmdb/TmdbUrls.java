/*
 * Builds the request URL strings for version 3 of the TMDB web API. Each public method returns the
 * host, a path ending in "?", the api key parameter and then optional parameters joined with "&".
 * Lookups by a fixed numeric id go through buildUrl, which fills the id placeholders and adds the
 * language. The search, find and list methods assemble their URLs by hand because they add a
 * query, year, page or external source. The class holds no state beyond constants, so its methods
 * can be called in any order.
 */
package de.belberel.android.moviecollection.net.tmdb;

import de.belberel.android.moviecollection.app.ListCategory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class TmdbUrls {

    /**
     * Each path below adds its own "3/" version segment and ends with "?", so the api key can
     * follow directly. The system property moviecollection.tmdb.url, read whenever a URL is built,
     * points the requests at another address (e.g. a local stand-in); it must end with "/".
     */
    private static final String hostAndVersion = "https://api.themoviedb.org/";

    private static String host() {
        return System.getProperty("moviecollection.tmdb.url", hostAndVersion);
    }

    /**
     * Every method appends this directly after the path, so every optional parameter added after
     * it begins with "&".
     */
    private static final String apiKey = "api_key=YOUR_TMDB_API_KEY";

    /**
     * Each constant carries the value that findUrl sends as external_source; e.g. IMDB sends
     * external_source=imdb_id.
     */
    public enum ExternalSource {
        IMDB("imdb_id"), TVDB("tvdb_id"), FREEBASE_ID("freebase_id"), FREEBASE_MID("freebase_mid"), TVRAGE("tvrage_id");

        public final String parameterName;

        private ExternalSource(String parameterName) {
            this.parameterName = parameterName;
        }
    }

    /**
     * Takes no language or other parameters: the result is the host, then "3/configuration?", then
     * the key.
     */
    public static String configurationUrl() {
        return new StringBuilder().append(host()).append("3/configuration?").append(apiKey).toString();
    }

    /**
     * movieUrl(550, Locale.GERMANY) yields the host + "3/movie/550?" + key + "&language=de",
     * because only the language part of the locale is sent. A null locale leaves the language
     * parameter out.
     */
    public static String movieUrl(int tmdbId, Locale language) {
        return buildUrl("3/movie/%d?", language, Integer.valueOf(tmdbId));
    }

    public static String tvUrl(int tmdbId, Locale language) {
        return buildUrl("3/tv/%d?", language, Integer.valueOf(tmdbId));
    }

    public static String personUrl(int tmdbId, Locale language) {
        return buildUrl("3/person/%d?", language, Integer.valueOf(tmdbId));
    }

    public static String personCreditsUrl(int tmdbId, Locale language) {
        return buildUrl("3/person/%d/combined_credits?", language, Integer.valueOf(tmdbId));
    }

    /**
     * Passes null to buildUrl, so the URL carries no language parameter.
     */
    public static String movieCreditsUrl(int tmdbId) {
        return buildUrl("3/movie/%d/credits?", null, Integer.valueOf(tmdbId));
    }

    public static String movieImagesUrl(int tmdbId, Locale language) {
        return buildUrl("3/movie/%d/images?", null, Integer.valueOf(tmdbId));
    }

    public static String movieReleasesUrl(int tmdbId, Locale language) {
        return buildUrl("3/movie/%d/releases?", language, Integer.valueOf(tmdbId));
    }

    public static String movieTrailersUrl(int tmdbId, Locale language) {
        return buildUrl("3/movie/%d/trailers?", null, Integer.valueOf(tmdbId));
    }

    public static String collectionUrl(int tmdbId, Locale language) {
        return buildUrl("3/collection/%d?", null, Integer.valueOf(tmdbId));
    }

    /**
     * The query is form-encoded as UTF-8, so "Star Wars" is sent as "Star+Wars".
     * UnsupportedEncodingException is declared only because URLEncoder.encode names it.
     */
    public static String movieSearchUrl(String query, String year, Locale language, int page)
            throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        url.append(host());
        url.append("3/search/movie?");
        url.append(apiKey);
        url.append("&query=").append(URLEncoder.encode(query, "UTF-8"));
        // A year is added only when it has exactly four characters, so "1999" is sent while "99"
        // or "" is dropped. The characters are not checked for being digits.
        if (year != null && year.length() == 4) {
            url.append("&year=").append(year);
        }
        if (language != null) {
            url.append("&language=").append(language.getLanguage());
        }
        // A page of 1 or below adds no page parameter; page 3 adds "&page=3".
        if (page > 1) {
            url.append("&page=").append(page);
        }
        return url.toString();
    }

    /**
     * Uses the same query encoding and page rule as movieSearchUrl, but has no year filter.
     */
    public static String tvSearchUrl(String query, Locale language, int page) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        url.append(host());
        url.append("3/search/tv?");
        url.append(apiKey);
        url.append("&query=").append(URLEncoder.encode(query, "UTF-8"));
        if (language != null) {
            url.append("&language=").append(language.getLanguage());
        }
        if (page > 1) {
            url.append("&page=").append(page);
        }
        return url.toString();
    }

    /**
     * The external id is placed in the path as given through String.format, so it must consist of
     * characters valid in a URL path. For example, IMDB with "tt123" gives the host +
     * "3/find/tt123?" + key + "&external_source=imdb_id".
     */
    public static String findUrl(ExternalSource externalSource, String externalId, Locale language) {
        StringBuilder url = new StringBuilder();
        url.append(host());
        url.append(String.format("3/find/%s?", externalId));
        url.append(apiKey);
        url.append("&external_source=").append(externalSource.parameterName);
        if (language != null) {
            url.append("&language=").append(language.getLanguage());
        }
        return url.toString();
    }

    public static String movieListUrl(ListCategory type, int page, Locale language) {
        StringBuilder url = new StringBuilder();
        url.append(host());
        // Each of the four handled categories selects its own fixed list path under "3/movie/".
        switch (type) {
        case NOW_PLAYING:
            url.append("3/movie/now_playing?");
            break;
        case UPCOMING:
            url.append("3/movie/upcoming?");
            break;
        case POPULAR:
            url.append("3/movie/popular?");
            break;
        case TOP_RATED:
            url.append("3/movie/top_rated?");
            break;
        default:
            break;
        }
        url.append(apiKey);
        // Unlike the search URLs, every non-negative page is sent, including 0 and 1; only a
        // negative page leaves the parameter out. Here the page comes before the language.
        if (page >= 0) {
            url.append("&page=").append(page);
        }
        if (language != null) {
            url.append("&language=").append(language.getLanguage());
        }
        return url.toString();
    }

    public static String tvSeasonUrl(int tvSeriesTmdbId, int seriesNumber, Locale language) {
        return buildUrl("3/tv/%d/season/%d?", language, tvSeriesTmdbId, seriesNumber);
    }

    public static String tvSeasonImagesUrl(int tvSeriesTmdbId, int seriesNumber, Locale language) {
        return buildUrl("3/tv/%d/season/%d/images?", language, tvSeriesTmdbId, seriesNumber);
    }

    public static String tvImagesUrl(int tvTmdbId, Locale language) {
        return buildUrl("3/tv/%d/images?", language, Integer.valueOf(tvTmdbId));
    }

    /**
     * The %d placeholders are filled from objects in order, so tvSeasonUrl(1399, 2, null) yields
     * the host + "3/tv/1399/season/2?" + key. Supplying fewer objects than placeholders makes
     * String.format throw MissingFormatArgumentException. The key follows the pattern's trailing
     * "?", and the language code follows with "&" when a locale is given.
     */
    private static String buildUrl(String urlPattern, Locale language, Object... objects) {
        StringBuilder url = new StringBuilder();
        url.append(host());
        url.append(String.format(urlPattern, objects));
        url.append(apiKey);
        if (language != null) {
            url.append("&language=").append(language.getLanguage());
        }
        return url.toString();
    }
}
