/*
 * Stand-in for barcodefinder.com's search page, served by ServiceStandIn at /search?q=C. For a code
 * among the "barcodefinder" products of stubs/data/products.json it answers an HTML page whose title
 * is the product name and the code, with a description table (id "tab-description") whose "Category"
 * row names the format; for any other code, a 404 page.
 */
package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BarcodeFinderService implements HttpHandler {

    private final JSONArray products;

    BarcodeFinderService(JSONObject data) {
        this.products = data.optJSONArray("barcodefinder");
    }

    void register(HttpServer server) {
        server.createContext("/search", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String code = String.valueOf(ServiceStandIn.query(exchange).get("q"));
        JSONObject product = null;
        try {
            for (int i = 0; i < products.length() && product == null; i++) {
                product = products.getJSONObject(i).getString("code").equals(code) ? products.getJSONObject(i) : null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String page;
        if (product != null) {
            String name = AmazonSearchService.html(product.optString("name"));
            page = "<html><head><title>" + name + " " + code + "</title></head><body><h1>" + name + "</h1>"
                    + "<div id=\"tab-description\"><table><tr><td>Category</td><td>" + AmazonSearchService.html(product.optString("category"))
                    + "</td></tr><tr><td>Barcode</td><td>" + code + "</td></tr></table></div></body></html>";
        } else {
            page = "<html><head><title>Not found</title></head><body><p>No product with this barcode.</p></body></html>";
        }
        ServiceStandIn.send(exchange, product != null ? 200 : 404, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
