/*
 * Looks a code up on a country-specific store search page and turns the first hit into at most one
 * SearchResult. search builds the URL with buildSearchUrl from the default locale's country and
 * downloads and parses the page with Jsoup. It reads the product name from the first h2 and the
 * media type from the first h3 inside the element with id atfResults, sets the format flags, and
 * derives one cleaned query. Both static tables are filled once in the static block and are only
 * read afterwards.
 */
package de.belberel.android.moviecollection.search;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.util.Threshold;

public class AmazonSearch {

    /**
     * Maps a two-letter country code, as Locale.getCountry returns it, to the store domain for
     * that country. buildSearchUrl looks up the default locale here and uses the US entry when the
     * country is absent.
     */
    private static final Map<String, String> COUNTRY_DOMAINS = new HashMap<String, String>();
    private static final String[] NOISE_WORDS;
    static {
        COUNTRY_DOMAINS.put(Locale.GERMANY.getCountry(), "amazon.de");
        COUNTRY_DOMAINS.put(Locale.UK.getCountry(), "amazon.co.uk");
        COUNTRY_DOMAINS.put(Locale.US.getCountry(), "amazon.com");
        COUNTRY_DOMAINS.put(Locale.CANADA.getCountry(), "amazon.ca");
        COUNTRY_DOMAINS.put(Locale.CHINA.getCountry(), "amazon.cn");
        COUNTRY_DOMAINS.put(Locale.FRANCE.getCountry(), "amazon.fr");
        COUNTRY_DOMAINS.put(Locale.ITALY.getCountry(), "amazon.it");
        COUNTRY_DOMAINS.put(Locale.JAPAN.getCountry(), "amazon.co.jp");

        // These countries have no Locale constant, so their codes are written out.
        COUNTRY_DOMAINS.put("MX", "amazon.com.mx");
        COUNTRY_DOMAINS.put("IN", "amazon.in");
        COUNTRY_DOMAINS.put("BR", "amazon.br");

        // Each entry is later passed to replaceAll, so it is read as a regular expression. None
        // holds a special character, so each removes its literal text. Some appear in two
        // spellings because matching is case-sensitive.
        NOISE_WORDS = new String[] { "Extended Cut","Extended cut","Directors Cut","Directors cut",
                "UNIVERSAL PICTURES", "Universal Pictures", "Columbia Pictures", "Sony Pictures", "Collection", "Trilogy",
                "Quadrilogy", "Warner Bros", "Walt Disney", "Motion Pictures", "MGM", "Paramount Pictures",
                "20th Century Fox", "Universal Studios" };
    }

    public static BarcodeSearchResultList search(final String query, BarcodeFormat codeType) {

        final long start = System.currentTimeMillis();
        final BarcodeSearchResultList results = new BarcodeSearchResultList();
        // The key is codeType's string form, a bar, then the code, so a null codeType gives null|
        // followed by the code.
        results.setBarcode(codeType + "|" + query);

        final String searchUrl = buildSearchUrl(query);
        if (Threshold.reachesLimit(Log.DEBUG)) {
            Log.d("AmazonJsoupSearch", "send request for [" + codeType + "=" + query + "] :" + searchUrl);
        }

        try {
            final Document doc = Jsoup.connect(searchUrl).get();
            // Only the first h2 and h3 under this element are read. If the element or an h2 is
            // missing, nothing is added and search returns null.
            final Element atfResults = doc.getElementById("atfResults");
            if (atfResults != null) {
                final Elements h2 = atfResults.select("h2");
                if (h2 != null && h2.size() >= 1) {
                    final SearchResult searchResult = new SearchResult(h2.get(0).text());
                    final Elements h3 = atfResults.select("h3");
                    if (h3 != null && h3.size() >= 1) {
                        final String mediaType = h3.get(0).text();
                        if (mediaType != null && !mediaType.isEmpty()) {
                            // A media type naming both Blu-ray and 3D sets only the 3D flag, not
                            // the plain Blu-ray flag.
                            if (mediaType.contains("Blu-ray")) {
                                if (mediaType.contains("3D")) {
                                    searchResult.setBluRay3D(true);
                                } else {
                                    searchResult.setBluRay(true);
                                }
                            }
                            // Runs independently of the Blu-ray branch, so a text naming both
                            // Blu-ray and DVD sets both flags.
                            searchResult.setDvd(mediaType.contains("DVD"));
                        }
                    }

                    // The product name keeps its noise words; only the query derived from it is
                    // cleaned.
                    String query1 = searchResult.getProductName();

                    for (final String noiseWord : NOISE_WORDS) {
                        query1 = query1.replaceAll(noiseWord, "").trim();
                    }

                    // Removes bracketed parts and the box, Set, Blu-ray, DVD and uncut markers.
                    // The bracket patterns are greedy: for Heat (1995) (DVD) the match runs from
                    // the first ( to the last ), leaving Heat followed by a space.
                    query1 = query1.replaceAll("\\(.*\\)|\\[.*\\]|\\b([b|B][O|o][X|x])\\b|Set|([B|b][L|l][U|u]-*[R|r][A|a][Y|y])|([D|d][V|v][D|d])|([U|u][N|n][C|c][U|u][T|t])", "");
                    searchResult.addQuery(query1);

                    results.add(searchResult);
                }
            }
        } catch (IOException e) {
            // A failed download is only logged; results stays empty and the method returns null.
            Log.e("AmazonJsoupSearch", "request error", e);
        } finally {
            // Logs the elapsed time whether the request succeeded or threw.
            if (Threshold.reachesLimit(Log.VERBOSE)) {
                Log.v("AmazonJsoupSearch", "search finished. [runtime=" + (System.currentTimeMillis() - start) + "ms] " + results);
            }
        }
        // Callers get null rather than an empty list when nothing was found.
        return results.isEmpty() ? null : results;
    }

    private static String buildSearchUrl(final String query) {
        // The system property moviecollection.amazon.url points the search at another address; %1$s
        // in it stands for the store's domain.
        final String storeUrl = System.getProperty("moviecollection.amazon.url", "https://www.%1$s/");
        final String countryDomain = COUNTRY_DOMAINS.get(Locale.getDefault().getCountry());
        if (countryDomain != null) {
            return String.format(storeUrl + "s?ie=UTF8&keywords=%2$s", countryDomain, query);
        }
        // Any country not in the table, including an empty country code, falls back to the US
        // domain.
        return String.format(storeUrl + "s?ie=UTF8&keywords=%2$s", COUNTRY_DOMAINS.get(Locale.US.getCountry()),
                query);
    }
}
