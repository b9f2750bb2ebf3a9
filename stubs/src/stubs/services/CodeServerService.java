/*
 * Stand-in for the app's barcode code server, served by ServiceStandIn under /mc/. It keeps the
 * barcode -> TMDB id mappings of stubs/data/codes.json and answers:
 *   get_code.php?code=C        every mapping of code C as a CSV row (code, tmdb id, title, year, medium
 *                              format, two extended-format flag sets, rating, release date, tags;
 *                              quotes, backslash escapes, trailing empty columns left off), no header
 *   push_code_new.php?...      records a pair (codetype, code, title, tmid, format), found by later lookups
 *   push_code.php?...          records a code nothing knew (see unknownCodes())
 * A 12-digit UPC-A code is kept and looked up with a leading 0, as 13 digits.
 */
package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeServerService implements HttpHandler {

    private static final String[] COLUMNS = {"code", "tmdb_id", "title", "year", "format", "video", "audio", "rating",
            "release_date", "tags"};

    private static final List<String> UNKNOWN_CODES = new ArrayList<String>();

    private final List<JSONObject> mappings = new ArrayList<JSONObject>();

    CodeServerService(JSONObject data) {
        JSONArray all = data.optJSONArray("mappings");
        for (int i = 0; i < all.length(); i++) {
            mappings.add(all.optJSONObject(i));
        }
    }

    void register(HttpServer server) {
        server.createContext("/mc/", this);
    }

    /**
     * The codes reported as unknown so far, as "codetype|code".
     */
    public static List<String> unknownCodes() {
        synchronized (UNKNOWN_CODES) {
            return new ArrayList<String>(UNKNOWN_CODES);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String script = exchange.getRequestURI().getPath().substring("/mc/".length());
        Map<String, String> q = ServiceStandIn.query(exchange);
        String body;
        try {
            if (script.equals("get_code.php")) {
                body = lookup(normalized(q.get("code")));
            } else if (script.equals("push_code_new.php") && q.get("code") != null && q.get("tmid") != null) {
                body = record(q);
            } else if (script.equals("push_code.php") && q.get("code") != null) {
                synchronized (UNKNOWN_CODES) {
                    UNKNOWN_CODES.add(q.get("codetype") + "|" + q.get("code"));
                }
                body = "OK";
            } else {
                ServiceStandIn.send(exchange, 404, "text/plain;charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ServiceStandIn.send(exchange, 200, "text/plain;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String normalized(String code) {
        return code != null && code.length() == 12 ? "0" + code : code;
    }

    private synchronized String lookup(String code) throws JSONException {
        StringBuilder csv = new StringBuilder();
        for (JSONObject mapping : mappings) {
            if (mapping.getString("code").equals(code)) {
                csv.append(row(mapping)).append('\n');
            }
        }
        return csv.toString();
    }

    /**
     * Keeps a pushed pair unless the code already maps to that TMDB id.
     */
    private synchronized String record(Map<String, String> q) throws JSONException {
        String code = normalized(q.get("code"));
        int tmdbId = Integer.parseInt(q.get("tmid"));
        for (JSONObject mapping : mappings) {
            if (mapping.getString("code").equals(code) && mapping.getInt("tmdb_id") == tmdbId) {
                return "KNOWN";
            }
        }
        mappings.add(new JSONObject().put("code", code).put("tmdb_id", tmdbId).put("title", q.get("title"))
                .put("format", q.get("format")));
        return "OK";
    }

    private static String row(JSONObject mapping) {
        int last = 1;
        for (int i = 2; i < COLUMNS.length; i++) {
            if (!mapping.optString(COLUMNS[i]).isEmpty()) {
                last = i;
            }
        }
        StringBuilder row = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            String value = mapping.optString(COLUMNS[i]).replace("\\", "\\\\").replace("\"", "\\\"");
            row.append(i > 0 ? "," : "").append('"').append(value).append('"');
        }
        return row.toString();
    }
}
