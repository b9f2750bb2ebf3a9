/*
 * Reports a scanned code for which no movie was found to the remote code server. pushUnknownMovie
 * hands the code type number, the code and the title to an AsyncTask as a string array. push then
 * sends them as one HTTP GET on a background thread. The static client, cookie store and cookie
 * spec that skips validation are set up in the static block as in CodeNotifier.
 */
package de.belberel.android.moviecollection.search;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import de.belberel.android.moviecollection.app.BarcodeFormat;
import de.belberel.android.moviecollection.util.AppSettings;

import java.net.URLEncoder;
import java.util.Arrays;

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

public class UnknownMovieNotifier {

    private static final CookieStore cookieStore       = new BasicCookieStore();
    /**
     * validate does nothing, so any cookie the server returns is kept without origin checks.
     */
    private static final CookieSpecFactory cookieSpecFactory = new CookieSpecFactory() {
        @Override
        public CookieSpec newInstance(final HttpParams params) {
            return new BrowserCompatSpec() {
                @Override
                public void validate(final Cookie cookie, final CookieOrigin origin) {
                    //Oh, I am easy
                }
            };
        }
    };

    private static final DefaultHttpClient httpClient = new DefaultHttpClient();

    static {
        httpClient.setCookieStore( cookieStore );
        httpClient.getCookieSpecs().register("easy", cookieSpecFactory);
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "easy");
    }

    public final static void pushUnknownMovie( Activity activity, final BarcodeFormat codeType, final String query, final String title){
        Log.d( "UnknownMovieNotifier", "pushUnknownMovie [code=" + query + "] [codeType=" + codeType + "] [title=" + title + "]" );

        // Both the format and the code are required, since the format's number and the code go
        // into the request; a null title is still sent.
        if( codeType == null || query == null ){
            return;
        }

        try{
            new AsyncTask<String, Void, Boolean>(){

                protected Boolean push( String ... param) {
                    try{
                        // The array order is fixed by the execute call below: code type number,
                        // code, title.
                        String codeTypeValue = param[0];
                        String code = param[1];
                        String titleValue = param[2];

                        // A null title stays null, and String.format writes it into the URL as the
                        // text null.
                        if( titleValue != null ){
                            titleValue = URLEncoder.encode( titleValue, "UTF-8");
                        }

                        // The code server's address is the system property moviecollection.codeserver.url.
                        final StringBuilder notificationUrl = new StringBuilder(
                                String.format(System.getProperty("moviecollection.codeserver.url", "http://codes.example/")
                                        + "mc/push_code.php?codetype=%s&code=%s&appid=%s&title=%s", codeTypeValue, code, AppSettings.installationId, titleValue ) );

                        final HttpGet httpGet = new HttpGet( notificationUrl.toString() );
                        final HttpResponse response = httpClient.execute( httpGet );
                        // Closing the content releases the connection for the next request on the
                        // shared client. Any failure, including a missing entity, is only logged
                        // at debug level.
                        response.getEntity().getContent().close();
                    }catch(Throwable th){
                        Log.d("UnknownMovieNotifier", "pushUnknownMovie [params="+Arrays.toString(param)+"]", th);
                    }
                    return true;
                }

                @Override
                protected Boolean doInBackground(String... param) {
                    return push(param);
                }

            }.execute( String.valueOf(codeType.getCode()) , query, title );
        }catch (Throwable th) {
            // Reached only if creating or starting the task fails; request errors are handled
            // inside push.
            Log.w("UnknownMovieNotifier", "error occurred during unknown movie notification processing:"
                    + th.getLocalizedMessage());
        }
    }
}
