/*
 * Looks a code up on a barcode lookup website and builds one SearchResult from the returned page.
 * The product name comes from the page's title element with the code removed, and a cleaned query
 * is derived from it. The format then comes from a Category row in the table under the element
 * with id tab-description. Format parsing has its own try block, so a page without that table
 * still yields a result with name and query.
 */
package de.belberel.android.moviecollection.search;

import android.util.Log;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.util.Threshold;

public class BarcodeFinderSearch {

    /**
     * Applied by replaceAll as regular expressions; matching is case-sensitive, hence two
     * spellings of some entries.
     */
    private static final String[] NOISE_WORDS = new String[] { "Extended Cut","Extended cut","Directors Cut",
            "Directors cut", "UNIVERSAL PICTURES", "Universal Pictures", "Columbia Pictures", "Sony Pictures",
            "Collection", "Trilogy", "Quadrilogy", "Warner Bros", "Walt Disney", "Motion Pictures", "MGM",
            "Paramount Pictures", "20th Century Fox", "Universal Studios" };

    public static BarcodeSearchResultList search(final String query, final BarcodeFormat codeType) {

        final long start = System.currentTimeMillis();
        final BarcodeSearchResultList results = new BarcodeSearchResultList();
        results.setBarcode(codeType + "|" + query);
        // The system property moviecollection.barcodefinder.url points the search at another address.
        final String searchUrl = System.getProperty("moviecollection.barcodefinder.url", "http://barcodefinder.com/")
                + "search?q=" + query;
        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d("BarcodeFinderSearch", "send request for [" + codeType + "=" + query + "] :" + searchUrl);
        }

        try {
            final Document doc = Jsoup.connect(searchUrl).get();
            // find title
            final Element head = doc.head();
            final Elements title = head.select("title");
            // Removing the code from the title leaves the product name: a title of 123 Heat DVD
            // with query 123 gives Heat DVD.
            String query1 = title.text().replace(query, "").trim();
            // Created before noise-word removal, so its product name keeps those words.
            final SearchResult searchResult = new SearchResult(query1);
            for (final String noiseWord : NOISE_WORDS) {
                query1 = query1.replaceAll(noiseWord, "").trim();
            }
            query1 = query1.replaceAll("\\(.*\\)|\\[.*\\]|\\b([b|B][O|o][X|x])\\b|Set|([B|b][L|l][U|u]-*[R|r][A|a][Y|y])|([D|d][V|v][D|d])|([U|u][N|n][C|c][U|u][T|t])", "");
            searchResult.addQuery(query1);

            // Check search result format
            try {
                final Element body = doc.body();
                final Element description = body.getElementById("tab-description");
                // Without a tab-description element, getElementById returns null and this line
                // throws. The catch below swallows it, so all format flags stay false.
                final Elements tableRows = description.select("tr");

                for (int i = 0; i < tableRows.size(); i++) {
                    // A row whose first cell reads Category, in any letter case, supplies the
                    // format from its second cell. A row with fewer than two cells throws, which
                    // ends the loop. Each matching row overwrites the DVD flag.
                    if ("Category".equalsIgnoreCase(tableRows.get(i).child(0).text())) {
                        final String format = tableRows.get(i).child(1).text();
                        if (format != null && !format.isEmpty()) {
                            if (format.contains("Blu-ray")) {
                                if (format.contains("3D")) {
                                    searchResult.setBluRay3D(true);
                                } else {
                                    searchResult.setBluRay(true);
                                }
                            }
                            searchResult.setDvd(format.contains("DVD"));
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            // Added whenever the page downloaded, even with an empty title, so a successful
            // request never returns null.
            results.add(searchResult);
        } catch (IOException e) {
            Log.e("BarcodeFinderSearch", "request error", e);
        } finally {
            if (Threshold.reachesLimit(Log.VERBOSE)) {
                Log.v("BarcodeFinderSearch", "search finished. [runtime=" + (System.currentTimeMillis() - start) + "ms] " + results);
            }
        }
        return results.isEmpty() ? null : results;
    }
}
