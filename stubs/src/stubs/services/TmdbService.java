/*
 * Stand-in for the TMDB API v3 and its image server, served by ServiceStandIn. It answers every
 * path the app's TmdbUrls builds, from the data set stubs/data/tmdb.json: movie and TV search
 * (case-insensitive substring of title or original title, optional year) and the four public movie
 * lists, paged by PAGE_SIZE; movie details, credits, releases, trailers and images; collections;
 * persons and their combined credits; series, seasons with episodes and their images; find by IMDb
 * id; and the configuration, whose image base URL is this server's /t/p/. Every image path there
 * gets the same small placeholder PNG. Unknown resources get TMDB's 404 answer.
 */
package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TmdbService implements HttpHandler {

    static final int PAGE_SIZE = 5;

    private static final String NOT_FOUND = "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\",\"success\":false}";

    private final JSONObject data;

    private final String imageBaseUrl;

    private final byte[] placeholder;

    TmdbService(JSONObject data, String selfUrl) throws IOException {
        this.data = data;
        this.imageBaseUrl = selfUrl + "t/p/";
        BufferedImage image = new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 2; x++) {
                image.setRGB(x, y, 0x808080);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        placeholder = png.toByteArray();
    }

    void register(HttpServer server) {
        server.createContext("/3/", this);
        server.createContext("/t/p/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ServiceStandIn.send(exchange, 200, "image/png", placeholder);
            }
        });
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/3/".length()).split("/");
        JSONObject answer;
        try {
            answer = answer(path, ServiceStandIn.query(exchange));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String body = answer != null ? answer.toString() : NOT_FOUND;
        ServiceStandIn.send(exchange, answer != null ? 200 : 404, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String[] p, Map<String, String> q) throws JSONException {
        int n = p.length;
        String kind = p[0];
        if (n == 1 && kind.equals("configuration")) {
            return configuration();
        } else if (n == 2 && kind.equals("search") && p[1].equals("movie")) {
            return page(movieResults(search(data.getJSONArray("movies"), "title", "original_title", "release_date", q.get("query"),
                    q.get("year"))), q);
        } else if (n == 2 && kind.equals("search") && p[1].equals("tv")) {
            return page(seriesResults(search(data.getJSONArray("series"), "name", "original_name", "first_air_date", q.get("query"),
                    null)), q);
        } else if (n == 2 && kind.equals("find")) {
            return find(p[1], q.get("external_source"));
        } else if (n == 2 && kind.equals("movie") && p[1].matches("popular|top_rated|now_playing|upcoming")) {
            return page(movieResults(movieList(p[1])), q);
        }

        String items = kind.equals("movie") ? "movies" : kind.equals("tv") ? "series" : kind.equals("person") ? "people"
                : kind.equals("collection") ? "collections" : null;
        JSONObject item = items != null && n > 1 ? byId(items, p[1]) : null;
        if (item == null) {
            return null;
        }
        String sub = n > 2 ? p[2] : "";
        if (kind.equals("movie")) {
            return n == 2 ? movieDetails(item) : n == 3 ? movieResource(item, sub) : null;
        } else if (kind.equals("collection")) {
            return n == 2 ? collection(item) : null;
        } else if (kind.equals("person")) {
            return n == 2 ? item : n == 3 && sub.equals("combined_credits") ? combinedCredits(item) : null;
        } else if (n == 2) {
            return seriesDetails(item);
        } else if (n == 3) {
            return sub.equals("images") ? images(item) : null;
        }
        JSONObject season = sub.equals("season") ? season(item, p[3]) : null;
        if (season == null || n > 5 || (n == 5 && !p[4].equals("images"))) {
            return null;
        }
        return n == 5 ? images(season) : seasonDetails(season);
    }

    private JSONObject configuration() throws JSONException {
        JSONObject images = copy(data.getJSONObject("configuration"));
        images.put("base_url", imageBaseUrl).put("secure_base_url", imageBaseUrl);
        return new JSONObject().put("images", images).put("change_keys", new JSONArray());
    }

    /**
     * One page of the given results; page 1 when no page is asked for.
     */
    private JSONObject page(List<JSONObject> results, Map<String, String> q) throws JSONException {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(q.get("page")));
        } catch (NumberFormatException e) {
        }
        JSONArray pageResults = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(results.size(), page * PAGE_SIZE); i++) {
            pageResults.put(results.get(i));
        }
        return new JSONObject().put("page", page).put("results", pageResults)
                .put("total_pages", (results.size() + PAGE_SIZE - 1) / PAGE_SIZE).put("total_results", results.size());
    }

    private List<JSONObject> search(JSONArray items, String titleKey, String originalKey, String dateKey, String query, String year)
            throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String needle = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
        for (int i = 0; i < items.length() && !needle.isEmpty(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean matches = item.optString(titleKey).toLowerCase(Locale.ROOT).contains(needle)
                    || item.optString(originalKey).toLowerCase(Locale.ROOT).contains(needle);
            if (matches && (year == null || item.optString(dateKey).startsWith(year))) {
                found.add(item);
            }
        }
        return found;
    }

    /**
     * The movies of a public list: top rated by vote average, the others by popularity.
     */
    private List<JSONObject> movieList(String list) throws JSONException {
        List<JSONObject> movies = new ArrayList<JSONObject>();
        JSONArray all = data.getJSONArray("movies");
        for (int i = 0; i < all.length(); i++) {
            JSONArray lists = all.getJSONObject(i).getJSONArray("lists");
            for (int l = 0; l < lists.length(); l++) {
                if (lists.getString(l).equals(list)) {
                    movies.add(all.getJSONObject(i));
                }
            }
        }
        final String key = list.equals("top_rated") ? "vote_average" : "popularity";
        Collections.sort(movies, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(b.optDouble(key), a.optDouble(key));
            }
        });
        return movies;
    }

    private JSONObject find(String externalId, String source) throws JSONException {
        JSONObject result = new JSONObject();
        String[][] kinds = {{"movie_results", "movies"}, {"tv_results", "series"}, {"person_results", "people"}};
        for (String[] kind : kinds) {
            List<JSONObject> found = new ArrayList<JSONObject>();
            JSONArray items = data.getJSONArray(kind[1]);
            for (int i = 0; i < items.length() && "imdb_id".equals(source); i++) {
                if (externalId.equals(items.getJSONObject(i).optString("imdb_id"))) {
                    found.add(items.getJSONObject(i));
                }
            }
            List<JSONObject> results = kind[1].equals("movies") ? movieResults(found) : kind[1].equals("series") ? seriesResults(found)
                    : found;
            result.put(kind[0], new JSONArray(results));
        }
        return result;
    }

    private JSONObject movieDetails(JSONObject movie) throws JSONException {
        JSONObject details = copy(movie, "collection", "lists", "cast", "crew", "releases", "trailers");
        JSONObject collection = byId("collections", movie.optString("collection"));
        details.put("belongs_to_collection", collection != null ? copy(collection, "overview") : JSONObject.NULL);
        return details;
    }

    private JSONObject movieResource(JSONObject movie, String resource) throws JSONException {
        JSONObject answer = new JSONObject().put("id", movie.getInt("id"));
        if (resource.equals("credits")) {
            answer.put("cast", credits(movie.getJSONArray("cast"), true)).put("crew", credits(movie.getJSONArray("crew"), false));
        } else if (resource.equals("releases")) {
            answer.put("countries", movie.getJSONArray("releases"));
        } else if (resource.equals("trailers")) {
            answer.put("quicktime", new JSONArray()).put("youtube", movie.getJSONArray("trailers"));
        } else if (resource.equals("images")) {
            answer = images(movie);
        } else {
            return null;
        }
        return answer;
    }

    /**
     * Cast entries in the data are [person id, character], crew entries [person id, job, department].
     */
    private JSONArray credits(JSONArray entries, boolean cast) throws JSONException {
        JSONArray credits = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONArray entry = entries.getJSONArray(i);
            JSONObject person = byId("people", entry.getString(0));
            JSONObject credit = new JSONObject().put("id", person.getInt("id")).put("name", person.getString("name"))
                    .put("profile_path", person.opt("profile_path"));
            if (cast) {
                credit.put("character", entry.getString(1)).put("order", i);
            } else {
                credit.put("job", entry.getString(1)).put("department", entry.getString(2));
            }
            credits.put(credit);
        }
        return credits;
    }

    /**
     * One poster and one backdrop (where there is one): the item's own pictures.
     */
    private JSONObject images(JSONObject item) throws JSONException {
        JSONObject images = new JSONObject().put("id", item.getInt("id"));
        String[][] kinds = {{"posters", "poster_path", "500", "750"}, {"backdrops", "backdrop_path", "1280", "720"}};
        for (String[] kind : kinds) {
            JSONArray list = new JSONArray();
            if (!item.isNull(kind[1])) {
                int width = Integer.parseInt(kind[2]);
                int height = Integer.parseInt(kind[3]);
                list.put(new JSONObject().put("file_path", item.getString(kind[1])).put("width", width).put("height", height)
                        .put("aspect_ratio", (double) width / height).put("vote_average", 5.0).put("vote_count", 1));
            }
            images.put(kind[0], list);
        }
        return images;
    }

    private JSONObject collection(JSONObject collection) throws JSONException {
        List<JSONObject> parts = new ArrayList<JSONObject>();
        JSONArray movies = data.getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            if (movies.getJSONObject(i).optInt("collection") == collection.getInt("id")) {
                parts.add(movies.getJSONObject(i));
            }
        }
        return copy(collection).put("parts", new JSONArray(movieResults(parts)));
    }

    /**
     * The movies and series the person plays in (cast) or works on (crew).
     */
    private JSONObject combinedCredits(JSONObject person) throws JSONException {
        JSONArray cast = new JSONArray();
        JSONArray crew = new JSONArray();
        String[] kinds = {"movies", "series"};
        for (String kind : kinds) {
            JSONArray items = data.getJSONArray(kind);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                List<JSONObject> asList = Collections.singletonList(item);
                JSONObject result = kind.equals("movies") ? movieResults(asList).get(0).put("media_type", "movie")
                        : seriesResults(asList).get(0).put("media_type", "tv");
                for (String role : new String[] {"cast", "crew"}) {
                    JSONArray entries = item.optJSONArray(role);
                    for (int e = 0; entries != null && e < entries.length(); e++) {
                        JSONArray entry = entries.getJSONArray(e);
                        if (entry.getInt(0) == person.getInt("id")) {
                            JSONObject credit = copy(result).put(role.equals("cast") ? "character" : "job", entry.getString(1));
                            (role.equals("cast") ? cast : crew).put(credit);
                        }
                    }
                }
            }
        }
        return new JSONObject().put("id", person.getInt("id")).put("cast", cast).put("crew", crew);
    }

    private JSONObject seriesDetails(JSONObject series) throws JSONException {
        JSONObject details = copy(series, "cast", "seasons");
        JSONArray seasons = series.getJSONArray("seasons");
        JSONArray summaries = new JSONArray();
        int episodes = 0;
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject season = seasons.getJSONObject(i);
            int count = season.getJSONArray("episodes").length();
            summaries.put(copy(season, "episodes", "overview").put("episode_count", count));
            episodes += count;
        }
        return details.put("seasons", summaries).put("number_of_seasons", seasons.length()).put("number_of_episodes", episodes);
    }

    private JSONObject season(JSONObject series, String number) throws JSONException {
        JSONArray seasons = series.getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++) {
            if (String.valueOf(seasons.getJSONObject(i).getInt("season_number")).equals(number)) {
                return seasons.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject seasonDetails(JSONObject season) throws JSONException {
        JSONObject details = copy(season);
        JSONArray episodes = details.getJSONArray("episodes");
        for (int i = 0; i < episodes.length(); i++) {
            episodes.getJSONObject(i).put("season_number", season.getInt("season_number"))
                    .put("id", season.getInt("id") * 100 + episodes.getJSONObject(i).getInt("episode_number"));
        }
        return details;
    }

    private List<JSONObject> movieResults(List<JSONObject> movies) throws JSONException {
        return summaries(movies, "id", "title", "original_title", "release_date", "overview", "poster_path", "backdrop_path",
                "popularity", "vote_average", "vote_count", "adult");
    }

    private List<JSONObject> seriesResults(List<JSONObject> series) throws JSONException {
        return summaries(series, "id", "name", "original_name", "first_air_date", "overview", "poster_path", "backdrop_path",
                "popularity", "vote_average", "vote_count", "origin_country");
    }

    private List<JSONObject> summaries(List<JSONObject> items, String... keys) throws JSONException {
        List<JSONObject> summaries = new ArrayList<JSONObject>();
        for (JSONObject item : items) {
            JSONObject summary = new JSONObject();
            for (String key : keys) {
                summary.put(key, item.has(key) ? item.get(key) : JSONObject.NULL);
            }
            summaries.add(summary);
        }
        return summaries;
    }

    private JSONObject byId(String kind, String id) throws JSONException {
        JSONArray items = data.getJSONArray(kind);
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).getInt("id")).equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * A deep copy of the object without the given keys, so answers never change the data set.
     */
    private static JSONObject copy(JSONObject object, String... without) throws JSONException {
        JSONObject copy = new JSONObject(object.toString());
        for (String key : without) {
            copy.remove(key);
        }
        return copy;
    }
}
