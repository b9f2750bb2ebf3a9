/*
 * Stand-in for the OMDb API (ratings by IMDb id), served by ServiceStandIn under /omdb/. It answers
 * the URL OmdbClient builds, ?i=<imdb id>&tomatoes=true, from the data set stubs/data/omdb.json and
 * writes the record the way OMDb does: every value a string, "N/A" where the data set has none,
 * runtime as "112 min", release date as "14 May 2004", vote counts with thousands separators, and the
 * Rotten Tomatoes fields only when tomatoes=true is asked for. Unknown ids get OMDb's error answer.
 */
package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OmdbService implements HttpHandler {

    private static final String[] TEXT_KEYS = {"Title", "Year", "Rated", "Genre", "Director", "Writer", "Actors", "Plot",
            "Language", "Country", "Awards", "Poster", "Metascore", "imdbRating", "DVD", "BoxOffice", "Production", "Website"};

    private static final String[] TOMATO_KEYS = {"tomatoMeter", "tomatoImage", "tomatoRating", "tomatoReviews", "tomatoFresh",
            "tomatoRotten", "tomatoConsensus", "tomatoUserMeter", "tomatoUserRating", "tomatoUserReviews"};

    private final JSONArray movies;

    OmdbService(JSONObject data) throws IOException {
        this.movies = data.optJSONArray("movies");
        if (movies == null) {
            throw new IOException("omdb.json: no \"movies\" list");
        }
    }

    void register(HttpServer server) {
        server.createContext("/omdb/", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = ServiceStandIn.query(exchange);
        JSONObject answer;
        try {
            JSONObject movie = find(q.get("i"));
            answer = movie != null ? render(movie, "true".equals(q.get("tomatoes")))
                    : new JSONObject().put("Response", "False").put("Error", "Incorrect IMDb ID.");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ServiceStandIn.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject find(String imdbId) throws JSONException {
        for (int i = 0; i < movies.length() && imdbId != null; i++) {
            if (movies.getJSONObject(i).getString("imdbID").equalsIgnoreCase(imdbId.trim())) {
                return movies.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject render(JSONObject movie, boolean tomatoes) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : TEXT_KEYS) {
            out.put(key, movie.has(key) ? String.valueOf(movie.get(key)) : "N/A");
        }
        out.put("Released", released(movie.optString("Released")));
        out.put("Runtime", movie.has("Runtime") ? movie.getInt("Runtime") + " min" : "N/A");
        out.put("imdbVotes", count(movie, "imdbVotes"));
        out.put("imdbID", movie.getString("imdbID")).put("Type", "movie").put("Response", "True");
        if (tomatoes) {
            for (String key : TOMATO_KEYS) {
                out.put(key, movie.has(key) ? String.valueOf(movie.get(key)) : "N/A");
            }
            if (movie.has("tomatoMeter") && movie.has("tomatoReviews")) {
                int reviews = movie.getInt("tomatoReviews");
                int fresh = Math.round(movie.getInt("tomatoMeter") * reviews / 100f);
                out.put("tomatoFresh", String.valueOf(fresh)).put("tomatoRotten", String.valueOf(reviews - fresh));
            }
            out.put("tomatoUserReviews", count(movie, "tomatoUserReviews"));
        }
        return out;
    }

    private static String count(JSONObject movie, String key) throws JSONException {
        return movie.has(key) ? String.format(Locale.US, "%,d", movie.getInt(key)) : "N/A";
    }

    /**
     * "2004-05-14" as OMDb writes it, "14 May 2004".
     */
    private static String released(String isoDate) {
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate));
        } catch (ParseException e) {
            return "N/A";
        }
    }
}
