/*
 * Stand-in for the searchupc.com lookup handler, served by ServiceStandIn at
 * /handlers/upcsearch.ashx?request_type=1&access_token=T&upc=C. It answers from the "searchupc"
 * products of stubs/data/products.json: a CSV header line, then one row per product with that code
 * (product name, code); a code it doesn't know gets the header alone.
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

class UpcSearchService implements HttpHandler {

    private final JSONArray products;

    UpcSearchService(JSONObject data) {
        this.products = data.optJSONArray("searchupc");
    }

    void register(HttpServer server) {
        server.createContext("/handlers/upcsearch.ashx", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String upc = ServiceStandIn.query(exchange).get("upc");
        StringBuilder csv = new StringBuilder("\"productname\",\"code\"\n");
        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.getString("code").equals(upc)) {
                    csv.append('"').append(product.getString("name").replace("\"", "\"\"")).append("\",\"").append(upc).append("\"\n");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ServiceStandIn.send(exchange, 200, "text/csv;charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
    }
}
