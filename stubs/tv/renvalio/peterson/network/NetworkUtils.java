// Stands in for the maker's separate toolkit class tv.renvalio.peterson.network.NetworkUtils (not
// in this repository, served by no registry): a small working replacement on Apache HttpClient.
package tv.renvalio.peterson.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import tv.renvalio.peterson.misc.Pair;

/** Network state, query strings and running an {@link HttpRequest}. */
public class NetworkUtils {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;

    private NetworkUtils() {
    }

    /** Whether the active network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The query parameters of any URL ({@code http://…}, {@code intent://…}), names and values
     * URL-decoded as UTF-8, each name with its values in order. A fragment is left out. Empty for a
     * URL without a query.
     */
    public static Map<String, List<String>> getQueryParams(String url) {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (url == null) {
            return params;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String part : query.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = decode(eq < 0 ? part : part.substring(0, eq));
            String value = eq < 0 ? "" : decode(part.substring(eq + 1));
            List<String> values = params.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(name, values);
            }
            values.add(value);
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // A stray '%' is kept as written.
            return s;
        }
    }

    /**
     * A client for one request. {@code useSystemProperties()} gives it the system route planner,
     * so the JVM's {@code http.proxyHost}/{@code http.proxyPort} route the request. Each request
     * has its own single connection: a caller that drops a response unread (DownloadTask does
     * when it resumes) then can't starve later requests of pooled connections. Only plain http is
     * registered: Android's own copies of a few org.apache.http.conn.ssl classes clash with
     * HttpClient's TLS socket factory.
     */
    private static CloseableHttpClient newClient() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        return HttpClients.custom()
                .useSystemProperties()
                .setConnectionManager(new BasicHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .build()))
                .setDefaultRequestConfig(config)
                .build();
    }

    /**
     * Runs the request (GET, or PUT when asked) with its headers and returns the response, whatever
     * its status; the caller reads and closes the entity. Throws when the request can't be sent.
     */
    public static HttpResponse httpQuery(HttpRequest request) throws IOException {
        HttpRequestBase method;
        if (HttpRequest.METHOD_PUT.equalsIgnoreCase(request.getMethod())) {
            method = new HttpPut(request.getUrl());
        } else {
            method = new HttpGet(request.getUrl());
        }
        for (Pair<String, String> header : request.getHeaders()) {
            method.addHeader(header.getLeft(), header.getRight());
        }
        return newClient().execute(method);
    }
}
