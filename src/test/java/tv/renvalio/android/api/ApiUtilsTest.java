/*
 * Tests the request URL builder directly and the failure paths end to end against PortalServer.
 * call() is how the API tests run a request: it registers a listener that keeps only the responses
 * for that api object, starts the call, and runs the looper until one arrives. Each test starts
 * from reset server data and cleared managers.
 */
package tv.renvalio.android.api;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.peach.data.PeachPromotedApp;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules every API call rests on: the request URL, and the calls that fail. */
@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {

    /** Runs the api through NetworkMgr as the app does; its response as a listener hears it. */
    @SuppressWarnings("unchecked")
    static <T> ApiCallResponse<T> call(AbsApi<T> api) {
        // Initialised on every call, because freshProcessWithPortal clears the NetworkMgr instance
        // before each test.
        NetworkMgr.init(RuntimeEnvironment.getApplication());
        List<ApiCallResponse<?>> got = new ArrayList<ApiCallResponse<?>>();
        NetworkMgr.OnApiCallFinishedListener listener = r -> {
            // Identity filter: responses to other apis that finish in the meantime are ignored.
            if (r.getApi() == api) {
                got.add(r);
            }
        };
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listener);
        NetworkMgr.getInstance().startSync(api);
        AppTestSupport.waitFor(api.getClass().getSimpleName(), () -> !got.isEmpty());
        // Removed once a response has arrived, so this listener does not keep collecting during
        // later calls; only the first response is returned.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listener);
        return (ApiCallResponse<T>) got.get(0);
    }

    /** The last request the portal got. */
    static String lastRequest() {
        List<String> requests = PortalServer.requests();
        // Throws IndexOutOfBoundsException when the server has received nothing yet.
        return requests.get(requests.size() - 1);
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessWithPortal();
    }

    @Test
    public void apiUrlEncodesParamsAndKeepsNullValues() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> params = new LinkedHashMap<String, String>();
        // The expected url shows UTF-8 percent-encoding, a space as +, and &, = and / escaped, so
        // the value cannot split into extra params.
        params.put("q", "星光 a&b=c/d");
        // A null value is sent as an empty value rather than dropped.
        params.put("empty", null);
        assertEquals("http://h/p?q=%E6%98%9F%E5%85%89+a%26b%3Dc%2Fd&empty=",
                ApiUtils.getApiUrl(context, "http://h/p", params));
        // An existing query is kept, and the new params are joined to it with &.
        assertEquals("http://h/p?x=1&q=%E6%98%9F%E5%85%89+a%26b%3Dc%2Fd&empty=",
                ApiUtils.getApiUrl(context, "http://h/p?x=1", params));
        // Null or empty params leave the url unchanged, with no trailing ?.
        assertEquals("http://h/p?x=1", ApiUtils.getApiUrl(context, "http://h/p?x=1", null));
        assertEquals("http://h/p", ApiUtils.getApiUrl(context, "http://h/p", new LinkedHashMap<String, String>()));

        // Sent as is, the server reads the keyword back whole.
        Series[] found = call(new SeriesSearchApi("Rain Chase")).getData();
        assertEquals(1, found.length);
        assertEquals("series-movie-1", found[0].getId());
    }

    @Test
    public void failedCallsAreNotSucceededAndHoldNoData() {
        // 404 for an unknown id.
        ApiCallResponse<Tag> unknown = call(new TagShowApi("tag-none", null));
        assertFalse(unknown.isSucceeded());
        assertNull(unknown.getData());
        // A 2xx body not of the type asked (the popup config is one object, not a list).
        ApiCallResponse<PeachPromotedApp[]> unreadable = call(
                new ConfigShowApi<PeachPromotedApp[]>(PeachPromotedApp[].class, "popup"));
        // Confirms that the request reached the config path, so the failure comes from reading the
        // body, not from the request.
        assertTrue(lastRequest().endsWith("/coral_api/config/popup"));
        assertFalse(unreadable.isSucceeded());
        assertNull(unreadable.getData());
        // No network: no request at all.
        int before = PortalServer.requests().size();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the call must fail before sending, so the
        // request count stays the same.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(call(new TagActorApi()).isSucceeded());
        assertEquals(before, PortalServer.requests().size());
    }
}
