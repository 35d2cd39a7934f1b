/*
 * Builds request URLs with an encoded query and runs requests through NetworkUtils, turning the
 * status, body and any failure into an ApiCallResponse. Each API class calls getApiUrl first,
 * wraps the result in an HttpRequest and passes that to getApiCallResponseByHttpRequest. The class
 * also hands out a device id, kept in a static field shared by every caller and guarded by the
 * class lock. After the first successful lookup, ANDROID_ID and the preferences are not read again
 * in that process.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;
import tv.renvalio.peterson.network.NetworkUtils;

/**
 * Shared steps of the API classes: building the request URL and turning the HTTP answer into an
 * ApiCallResponse.
 */
public class ApiUtils {

    private static final String TAG = "ApiUtils";
    private static final String CHARSET = "UTF-8";
    private static final String PREFS_NAME = "ApiUtils";
    private static final String PREF_DEVICE_ID = "deviceId";

    /**
     * Memo of getDeviceId. It is null until the first call, then kept for the life of the process.
     */
    private static String deviceId;

    private ApiUtils() {
    }

    /**
     * Appends params to url as a URL-encoded (UTF-8) query, in the map's order. A null value is
     * still sent, with an empty value ("key="). When url already has a query, the params are
     * added to it with '&'. A null or empty map leaves url as it is.
     */
    public static String getApiUrl(Context context, String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url);
        // The separator depends on how url ends. "a/b" gets '?', and "a/b?x=1" gets '&'. "a/b?"
        // and "a/b?x=1&" get nothing, because a new pair can already start there.
        int queryStart = url.indexOf('?');
        if (queryStart == -1) {
            sb.append('?');
        } else if (queryStart != url.length() - 1 && !url.endsWith("&")) {
            sb.append('&');
        }

        // first puts '&' only between pairs. Callers pass a TreeMap, so a map {limit=20, q=a b}
        // gives "limit=20&q=a+b".
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(encode(entry.getKey()));
            sb.append('=');
            if (entry.getValue() != null) {
                sb.append(encode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    /**
     * Runs request and reads its JSON body as clz with DeserializerUtils.DEFAULT_OBJECT_MAPPER.
     * The response is not succeeded (and holds no data) when no network is available, the status
     * is not 2xx, the request fails or the body is not JSON of that type. A 2xx answer with an
     * empty body succeeds with null data.
     */
    public static <T> ApiCallResponse<T> getApiCallResponseByHttpRequest(Context context,
            AbsApi<T> api, HttpRequest request, Class<T> clz) {
        // A null context skips the connectivity check and goes straight to the request.
        if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
            return new ApiCallResponse<T>(api, false, null);
        }

        try {
            HttpResponse response = NetworkUtils.httpQuery(request);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read before the status is checked, so the entity's stream is drained for
            // error answers too. A missing entity counts as an empty body.
            byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);

            if (status < 200 || status >= 300) {
                Log.w(TAG, "HTTP " + status + " for " + request.getUrl());
                return new ApiCallResponse<T>(api, false, null);
            }

            if (body == null || body.length == 0) {
                return new ApiCallResponse<T>(api, true, null);
            }

            // A body that is not JSON of type clz throws JsonProcessingException, which is caught
            // below.
            T data = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(body, clz);
            return new ApiCallResponse<T>(api, true, data);
        } catch (JsonProcessingException e) {
            // JsonProcessingException extends IOException, so this clause has to stay before the
            // IOException one to be reached.
            Log.w(TAG, "Unreadable answer for " + request.getUrl(), e);
        } catch (IOException e) {
            Log.w(TAG, "Request failed: " + request.getUrl(), e);
        } catch (RuntimeException e) {
            // Runtime exceptions from the request or from parsing also end as a failed response
            // instead of reaching the caller.
            Log.w(TAG, "Request failed: " + request.getUrl(), e);
        }
        // Every caught failure falls through to here, so the caller only sees succeeded false and
        // no data.
        return new ApiCallResponse<T>(api, false, null);
    }

    /**
     * A stable id of this device: ANDROID_ID, or, when that is missing, a random id made once and
     * kept in the app's preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }

        String id = null;
        try {
            // ANDROID_ID is read first. A lookup that throws is logged and treated like a missing
            // id.
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            Log.w(TAG, "No ANDROID_ID", e);
        }

        // The preferences are read only when ANDROID_ID is null or empty. The id stored there is
        // reused by later runs until the app's data is cleared.
        if (TextUtils.isEmpty(id)) {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            id = prefs.getString(PREF_DEVICE_ID, null);
            if (TextUtils.isEmpty(id)) {
                // A random UUID has 36 characters; removing its four dashes leaves 32 hex
                // characters.
                id = UUID.randomUUID().toString().replace("-", "");
                // commit() writes synchronously, so the id is on disk before it is returned.
                prefs.edit().putString(PREF_DEVICE_ID, id).commit();
            }
        }

        deviceId = id;
        return deviceId;
    }

    /**
     * Encodes in UTF-8, where a space becomes '+' and ',' becomes %2C. Comma-joined ids such as
     * "a,b" therefore go out as "a%2Cb".
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there.
            throw new IllegalStateException(e);
        }
    }

}
