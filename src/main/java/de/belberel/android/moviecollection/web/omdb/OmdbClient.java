/*
 * Loads a movie's details and ratings from the OMDb web service by IMDb id and records the ratings
 * locally. loadMovie builds the request URL. fetchBody runs the GET through the instance's own
 * HTTP client and returns the raw text. OmdbDataResult.fromJson turns that text into a result, and
 * a Ratings entity made from it is saved through the ratings DAO and then put into CacheManager.
 */
package de.belberel.android.moviecollection.web.omdb;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.MCContext;
import de.belberel.android.moviecollection.cache.CacheManager;
import de.belberel.android.moviecollection.db.entities.Ratings;
import de.belberel.android.moviecollection.util.Threshold;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class OmdbClient {

    private final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Mozilla/5.0 (compatible; MSIE 9.0)");;

    public OmdbClient() {
        // Both limits are 15000 ms, one for opening the connection and one for waiting on data
        // once connected; a request that exceeds either throws inside fetchBody and ends as null.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
    }

    /**
     * Returns the whole response body, or null if anything in sending or reading fails; the error
     * is logged, not rethrown.
     */
    private String fetchBody(String url) {
        String result = null;
        HttpGet request = new HttpGet(url);
        request.setHeader("Accept", "application/json");
        StringBuilder responseData = new StringBuilder();
        InputStream in = null;
        try {
            HttpResponse response = httpClient.execute(request);
            in = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline appended, so the text keeps its line breaks plus one
                // trailing newline, which JSON parsing skips as whitespace.
                responseData.append(line + "\n");
            }
            result = responseData.toString();
        } catch (Exception e) {
            Log.e(OmdbClient.class.getSimpleName(), "Error during sending OMDB request", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * Returns null when fetchBody gave null or an empty string, and throws JSONException when the
     * body is not a JSON object or lacks a key that fromJson reads with getString.
     */
    public OmdbDataResult loadMovie(String imdbId) throws JSONException {
        OmdbDataResult result;
        // The system property moviecollection.omdb.url, read here, points the request at another
        // address (e.g. a local stand-in); it must end with "/".
        String responseBody = fetchBody(String.format("%s?i=%s&tomatoes=true",
                System.getProperty("moviecollection.omdb.url", "http://www.omdbapi.com/"), imdbId));
        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d(OmdbClient.class.getSimpleName(), "load omdb movie details");
        }
        if (!TextUtils.isEmpty(responseBody)) {
            result = OmdbDataResult.fromJson(new JSONObject(responseBody));
            if (result != null) {
                Ratings ratings = new Ratings(result);
                // A failed database save only logs a warning; the ratings still reach the cache
                // and the result is still returned.
                try {
                    MCContext.getDatabase().getRatingsDao().saveRatings(ratings);
                } catch (Exception e) {
                    Log.w(OmdbClient.class.getSimpleName(), "Could not persist ratings", e);
                }
                CacheManager.putRatings(ratings);
            }
        } else {
            result = null;
        }
        return result;
    }
}
