// Stands in for the maker's separate toolkit class tv.renvalio.peterson.network.HttpRequest (not
// in this repository, served by no registry): a small working replacement.
package tv.renvalio.peterson.network;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.peterson.misc.Pair;

/** What {@link NetworkUtils#httpQuery(HttpRequest)} sends: a URL, a method and headers. */
public class HttpRequest {

    public static final String METHOD_GET = "GET";
    public static final String METHOD_PUT = "PUT";

    private final String url;
    private final String method;
    private final List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();

    /** A GET request. */
    public HttpRequest(String url) {
        this(url, METHOD_GET);
    }

    public HttpRequest(String url, String method) {
        this.url = url;
        this.method = method == null ? METHOD_GET : method;
    }

    public void addHeader(String name, String value) {
        headers.add(new Pair<String, String>(name, value));
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    /** The headers in the order they were added. */
    public List<Pair<String, String>> getHeaders() {
        return new ArrayList<Pair<String, String>>(headers);
    }
}
