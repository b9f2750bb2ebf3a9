/*
 * Stand-in for Amazon's product search page, served by ServiceStandIn at /s?ie=UTF8&keywords=K. It
 * searches the "amazon" products of stubs/data/products.json for the keywords (the code, or words of
 * the name, case-insensitive) and answers an HTML page whose element "atfResults" lists each hit as
 * an h2 (product name) and an h3 (binding, e.g. "Blu-ray 3D"); without hits the page has no
 * "atfResults", only a notice.
 */
package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AmazonSearchService implements HttpHandler {

    private final JSONArray products;

    AmazonSearchService(JSONObject data) {
        this.products = data.optJSONArray("amazon");
    }

    void register(HttpServer server) {
        server.createContext("/s", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String keywords = String.valueOf(ServiceStandIn.query(exchange).get("keywords")).trim().toLowerCase(Locale.ROOT);
        StringBuilder hits = new StringBuilder();
        try {
            for (int i = 0; i < products.length() && !keywords.isEmpty(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.getString("code").equals(keywords) || product.getString("name").toLowerCase(Locale.ROOT).contains(keywords)) {
                    hits.append("<li><h2>").append(html(product.getString("name"))).append("</h2><h3>")
                            .append(html(product.optString("binding"))).append("</h3></li>");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String results = hits.length() > 0 ? "<div id=\"atfResults\"><ul>" + hits + "</ul></div>"
                : "<div id=\"noResultsTitle\">Your search did not match any products.</div>";
        String page = "<html><head><title>Search results</title></head><body>" + results + "</body></html>";
        ServiceStandIn.send(exchange, 200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
