/*
 * Looks a code up at a search service that answers in CSV and turns every product row into a
 * SearchResult. search makes sure the shared AndroidHttpClient exists and sends a GET built by
 * buildUpcUrl. For a 2xx response with a body, it passes the stream to parseResults, which sets
 * format flags from each product name and derives one or two cleaned queries. An empty list is
 * returned as is, while any failure yields null.
 */
package de.belberel.android.moviecollection.search;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.util.Threshold;

public class UpcSearch {

    /**
     * Created on the first search and reused by every later one; CLIENT_LOCK guards creation, so
     * concurrent first calls build only one client.
     */
    private static AndroidHttpClient httpClient       = null;

    /**
     * Matches Blu-ray with each letter in either case, anywhere in the name.
     */
    private static final Pattern BLURAY_PATTERN = Pattern.compile(".*[B|b][L|l][U|u][R|r]{0,1}-[R|r][A|a][Y|y].*");
    private static final Pattern THREE_D_PATTERN = Pattern.compile("[\\(.*]{0,1}3D[.*\\)]{0,1}");
    private static final Pattern DVD_PATTERN = Pattern.compile("[\\(.*]{0,1}[D|d][V|v][D|d][.*\\)|]{0,1}");
    /**
     * Applied as case-sensitive regular expressions after the format markers are stripped.
     */
    private static final String[] NOISE_WORDS = { "Extended Cut", "Extended cut", "Directors Cut", 
        "Directors cut", "UNIVERSAL PICTURES", "Universal Pictures", "Columbia Pictures", "Sony Pictures",
            "Collection", "Trilogy", "Quadrilogy", "Warner Bros", "Walt Disney", "Motion Pictures", "MGM",
            "Paramount Pictures", "20th Century Fox", "Universal Studios" };
    private static final Object CLIENT_LOCK = new Object();

    private static BarcodeSearchResultList parseResults(final InputStream instream, final String query, final BarcodeFormat codeType) {
        // Only the first column of each row is read, as the product name.
        final CSVReader reader = new CSVReader(new InputStreamReader(instream));

        final BarcodeSearchResultList results = new BarcodeSearchResultList();
        results.setBarcode(codeType + "|" + query);

        String[] parts = null;
        try {
            // skip the header line
            reader.readNext();
            while ((parts = reader.readNext()) != null) {

                final String productName = parts[0].trim();

                if (!TextUtils.isEmpty(productName)) {
                    Log.d("SearchUpcEan", "found product:" + productName);
                    final SearchResult searchResult = new SearchResult(productName);

                    // The three checks are independent, so a name with both 3D and Blu-ray sets
                    // both flags, while one with only 3D sets just bluRay3D.
                    if (THREE_D_PATTERN.matcher(productName).find()) {
                        searchResult.setBluRay3D(true);
                    }
                    if (BLURAY_PATTERN.matcher(productName).find()) {
                        searchResult.setBluRay(true);
                    }
                    if( DVD_PATTERN.matcher(productName).find() ){
                        searchResult.setDvd(true);
                    }

                    // Drops everything from the first bracket of any kind to the end: Alien:
                    // Resurrection (Blu-ray) becomes Alien: Resurrection before the trim below.
                    String query1 = productName.replaceAll("[\\(|\\[|\\{].*", "");
                    query1 = query1.replaceAll("[B|b][L|l][U|u][R|r]{0,1}-[R|r][A|a][Y|y]", "");
                    query1 = query1.replaceAll(THREE_D_PATTERN.pattern(), "");
                    query1 = query1.replaceAll(DVD_PATTERN.pattern(), "");
                    query1 = query1.trim();

                    for (final String noiseWord : NOISE_WORDS) {
                        query1 = query1.replaceAll(noiseWord, "").trim();
                    }

                    searchResult.addQuery(query1);

                    // For a title with a colon, the part before it is added as a second query, so
                    // the example yields Alien: Resurrection and Alien. A colon at index 0 is
                    // ignored.
                    final int indexOf = query1.indexOf(":");
                    if(indexOf > 0){
                        searchResult.addQuery(query1.substring(0,indexOf).trim());
                    }

                    results.add(searchResult);
                    Log.v("SearchUpcEan", "found: " + searchResult.toString());
                }
            }
        } catch (final IOException e) {
            Log.i("SearchUpcEan", "error", e);
            // A read error discards any rows already parsed, and search returns null.
            return null;
        } finally {
            // Closing the CSV reader also closes the response stream it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {}
            }
        }
        // A response holding only a header line gives an empty list, not null.
        return results;
    }

    public static BarcodeSearchResultList search(final String query, final BarcodeFormat codeType) {

        synchronized (CLIENT_LOCK) {
            if (httpClient == null) {
                httpClient = AndroidHttpClient.newInstance("Mozilla/5.0 (compatible; MSIE 9.0");
            }
        }

        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d("SearchUpcEan", "search product. [" + codeType + "=" + query + "]");
        }

        final String url = buildUpcUrl(query);

        final HttpGet get = new HttpGet(url);
        try {
            final HttpResponse httpResponse = httpClient.execute(get);

            if (Threshold.reachesLimit(Log.DEBUG)) {
                Log.d("SearchUpcEan", "responseCode=" + httpResponse.getStatusLine().getStatusCode());
            }

            // A 2xx response without an entity falls through to return null.
            if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {
                final HttpEntity resEntityGet = httpResponse.getEntity();
                if (resEntityGet != null) {
                    return parseResults(resEntityGet.getContent(), query, codeType);
                }
            } else if (httpResponse.getEntity() != null) {
                // The body of a failed response is consumed so its connection returns to the
                // shared client.
                httpResponse.getEntity().consumeContent();
            }
        } catch (final Exception e) {
            Log.e("SearchUpcEan", "Error ", e);
        }
        return null;
    }

    private static String buildUpcUrl(final String upc) {
        return buildRequestUrl("1", upc);
    }

    /**
     * The system property moviecollection.searchupc.url, read here, points the lookup at another
     * address (e.g. a local stand-in); it must end with "/".
     */
    private static String buildRequestUrl(final String type, final String upc) {
        // buildUpcUrl always passes request type 1, so the query string reads request_type=1, then
        // the access token, then upc= with the code as given.
        return String.format(System.getProperty("moviecollection.searchupc.url", "http://www.searchupc.com/")
                + "handlers/upcsearch.ashx?request_type=%s&access_token=%s&upc=%s", type,
                "YOUR_SEARCHUPC_ACCESS_TOKEN", upc);
    }
}
