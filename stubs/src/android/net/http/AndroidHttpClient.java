/*
 * Stand-in for android.net.http.AndroidHttpClient, which is no longer in Android's class jar. It hands
 * the requests on to Apache httpclient 4.5's DefaultHttpClient with a pooled, thread-safe connection
 * manager and the given User-Agent.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

    private final DefaultHttpClient delegate;

    private AndroidHttpClient(String userAgent) {
        delegate = new DefaultHttpClient(new PoolingClientConnectionManager());
        HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return delegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }
}
