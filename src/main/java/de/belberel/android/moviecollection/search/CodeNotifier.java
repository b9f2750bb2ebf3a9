/*
 * Reports a barcode that has been tied to a movie to a remote code server. notifyMovie splits the
 * movie's stored barcode into format name and code, then passes them to pushCode with the title,
 * tmdb id and format id. pushCode sends one HTTP GET from an AsyncTask, so the caller does not
 * wait for the network. All requests share one static DefaultHttpClient and its cookie store,
 * which the static block configures before any request.
 */
package de.belberel.android.moviecollection.search;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.db.entities.Movie;
import de.belberel.android.moviecollection.util.AppSettings;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpParams;

public class CodeNotifier {

    /**
     * Keeps cookies across every request of this class, since the client is static.
     */
    private static final CookieStore            cookieStore         = new BasicCookieStore();
    /**
     * validate is overridden to do nothing, so cookies the server sends are stored without the
     * origin checks BrowserCompatSpec would apply.
     */
    private static final CookieSpecFactory      cookieSpecFactory   = new CookieSpecFactory() {
                                            @Override
                                            public CookieSpec newInstance(final HttpParams params) {
                                                return new BrowserCompatSpec() {
                                                    @Override
                                                    public void validate(final Cookie cookie,
                                                            final CookieOrigin origin) {
                                                        // Oh, I am easy
                                                    }
                                                };
                                            }
                                        };

    private static final DefaultHttpClient      httpClient          = new DefaultHttpClient();

    static {
        httpClient.setCookieStore(cookieStore);
        // The spec is registered under the name easy before being selected as the cookie policy,
        // because the policy must name a registered spec.
        httpClient.getCookieSpecs().register("easy", cookieSpecFactory);
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "easy");
    }

    public static void notifyMovie(Movie movie) {
        if( movie != null && movie.hasTmdbId() && !TextUtils.isEmpty(movie.getBarcode())){
            BarcodeFormat codeType = null;

            // Expects the layout the search classes use for their key, format name, bar, code:
            // X|123 splits into format name X and code 123.
            int seperatorIndex = movie.getBarcode().indexOf('|');
            // A bar at index 0 means no format name and a missing bar gives -1; both skip the
            // push.
            if( seperatorIndex > 0 ){
                try{
                    // An unknown name makes valueOf throw; codeType then stays null and pushCode
                    // sends -1 as the code type.
                    codeType = BarcodeFormat.valueOf( movie.getBarcode().substring(0, seperatorIndex) );
                }catch(Exception ex){
                    // ignored
                }

                final String code = movie.getBarcode().substring(seperatorIndex + 1, movie.getBarcode().length());
                final String title = movie.getTitle();

                pushCode( codeType, code, title, movie.getTmdbId(), movie.getFormatId());
            }
        }
    }

    public final static void pushCode(final BarcodeFormat codeType, final String code, final String title,
            final int tmdbId, int formatId) {
        Log.d("CodeNotifier", "push code [code=" + code + "] [codeType=" + codeType + "]  [title=" + title
                + "] [format=" + formatId + "]");

        // The literal text null, in any letter case, also counts as no code.
        if (TextUtils.isEmpty(code) || code.equalsIgnoreCase("null")) {
            return;
        }
        try {
            // The request runs on a background thread. push always returns true, so the task
            // result carries no success information and failures show only in the debug log.
            new AsyncTask<String, Void, Boolean>() {
                protected Boolean push(final String... param) {
                    try {
                        int codeTypeValue = ( codeType != null )?codeType.getCode():-1;

                        // Only the title is URL-encoded. A null title makes encode throw, and the
                        // Throwable catch logs it so nothing is sent.
                        // The code server's address is the system property moviecollection.codeserver.url.
                        final StringBuilder notificationUrl = new StringBuilder(String.format(
                                System.getProperty("moviecollection.codeserver.url", "http://codes.example/")
                                        + "mc/push_code_new.php?codetype=%s&code=%s&appid=%s"
                                        + "&title=%s&tmid=%s&format=%s&country=%s", codeTypeValue, code, AppSettings.installationId,
                                URLEncoder.encode(title, "UTF-8"), tmdbId, formatId, Locale.getDefault().getCountry()));

                        final HttpGet httpGet = new HttpGet(notificationUrl.toString());
                        final HttpResponse response = httpClient.execute(httpGet);
                        // Closing the content stream releases the connection, so the shared client
                        // can send the next request. A response without an entity throws here and
                        // is logged by the catch below.
                        response.getEntity().getContent().close();
                        Log.d("CodeNotifier", "push code result =" + response.getStatusLine());
                    } catch (final Throwable th) { // NOPMD
                        Log.d("CodeNotifier", "push code [params=" + Arrays.toString(param) + "]", th);
                    }
                    return true;
                }

                @Override
                protected Boolean doInBackground(final String... param) {
                    return push(param);
                }

            }.execute(title);
        } catch (final Throwable th) {
            // Only failures while creating or starting the task reach here; errors during the
            // request are handled inside push.
            Log.w("CodeNotifier", "error occurred during code notifier processing:"
                    + th.getLocalizedMessage());
        }
    }
}
