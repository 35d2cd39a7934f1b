/*
 * Pins the rules the home behaviours rest on: SeriesAdapter's filtering and tag line, the footer's
 * failure, no-network and retry states, per-id counting of the popup and bottom ad, the banner
 * cache's one-hour age limit, and the banner's retry schedule. It reuses HomeJobsTest's static
 * helpers, so setUp calls HomeJobsTest.freshHome to get a fresh process and the CONFIGS listener.
 * Each test launches HomeActivity through launch and reads results from views, the dialog shadow
 * and PortalServer's request log.
 */
package tv.renvalio.android.peach;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.peach.widget.SeriesAdapter;
import tv.renvalio.peterson.view.HorizontalPager;
import tv.renvalio.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.idle;
import static tv.renvalio.android.AppTestSupport.settle;
import static tv.renvalio.android.AppTestSupport.waitFor;
import static tv.renvalio.android.peach.HomeJobsTest.CONFIGS;
import static tv.renvalio.android.peach.HomeJobsTest.awaitConfig;
import static tv.renvalio.android.peach.HomeJobsTest.footer;
import static tv.renvalio.android.peach.HomeJobsTest.launch;
import static tv.renvalio.android.peach.HomeJobsTest.portalData;
import static tv.renvalio.android.peach.HomeJobsTest.row;

/** The rules the home jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeRulesTest {

    @Before
    public void setUp() throws Exception {
        HomeJobsTest.freshHome();
    }

    @Test
    public void seriesAdapterKeepsReadyFreeSeriesAndShowsFiveTagsOrderedByType() {
        HomeActivity home = launch().get();
        ListView list = (ListView) home.findViewById(R.id.List);
        waitFor("first page", () -> row(list, "雨夜追踪") != null);
        // Area (10), era (8), director (7), actors (3) first; the movie tag (4) is never named.
        assertEquals("韩国 2013 郑允成 李俊浩 崔智恩 ",
                ((TextView) row(list, "雨夜追踪").findViewById(R.id.UpdateState)).getText().toString());

        Series ready = series(12, false);
        // Null, a null episode count, zero episodes and a paid series are all dropped; only ready
        // survives.
        List<Series> given = Arrays.asList(null, series(null, false), series(0, false), series(8, true), ready);
        SeriesAdapter adapter = new SeriesAdapter(home, "test");
        adapter.setListData(given);
        assertEquals(Collections.singletonList(ready), adapter.getListData());
        // setListData leaves the given list as it was, so the filtering happens on the adapter's
        // own copy.
        assertEquals(5, given.size());

        // A row bound again to a series without follows or image keeps neither of the last one's.
        View rain = row(list, "雨夜追踪");
        ImageView image = (ImageView) rain.findViewById(R.id.Image);
        // Waits until the row's image is no longer the default, so the later check proves the
        // rebind reset it.
        waitFor("its image", () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.raw.default_image);
        ready.setTags(new ArrayList<Tag>());
        // Rebinds the laid-out row to position 0, the ready series with no tags.
        adapter.getView(0, rain, list);
        assertEquals("", ((TextView) rain.findViewById(R.id.FollowerState)).getText().toString());
        assertEquals(R.raw.default_image, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static Series series(Integer episodes, boolean paid) {
        Series series = new Series();
        series.setTotalEpisodeCount(episodes);
        series.setPaymentNeeded(paid);
        return series;
    }

    @Test
    public void footerTellsAFailedLoadAndAScrollStoppingAtTheEndTriesAgain() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        // Points http.proxyPort at a port just freed, so nothing listens there and the first load
        // fails.
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        HomeActivity home = launch().get();
        ListView list = (ListView) home.findViewById(R.id.List);
        waitFor("failure", () -> footer(home).equals("服务器开小差了，稍等一会吧..."));

        // Starts the server so a later retry can succeed.
        PortalServer.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the retry reports the no-network footer instead of asking the
        // server.
        shadowOf(cm).setActiveNetworkInfo(null);
        swipe(list);
        waitFor("no network", () -> footer(home).equals("您的网络好像不给力哦～"));

        shadowOf(cm).setActiveNetworkInfo(network);
        swipe(list);
        // Once the network is back, the swipe shows the loading text at once, before the reply
        // comes.
        assertEquals("正在载入中，请稍候...", footer(home));
        waitFor("last page", () -> footer(home).equals("没有更多了..."));
        // Nine rows from the default data's single page, plus header and footer.
        assertEquals(9 + 2, list.getCount());
    }

    /** A finger drags the list up and lets go. */
    private static void swipe(ListView list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // The drag starts 10 px above the first row's bottom and moves 40 px up every 10 ms,
        // ending 200 px higher on release.
        float y = list.getChildAt(0).getBottom() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 40 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 200, 0));
        // Idling a second lets the scroll come to rest and its end-of-list handling run.
        idle(1000);
    }

    /** Launches home, waits for both configs, and tells whether the popup and the bottom ad show. */
    private static String launchShowing() {
        ShadowAlertDialog.reset();
        ActivityController<HomeActivity> controller = launch();
        awaitConfig("popup");
        awaitConfig("bottom_ad");
        settle(300);
        Dialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Gives e.g. "popup,ad" or "-,-".
        String shown = (popup != null && popup.isShowing() ? "popup" : "-") + ","
                + (controller.get().findViewById(R.id.BottomAd).getVisibility() == View.VISIBLE ? "ad" : "-");
        controller.pause().stop().destroy();
        return shown;
    }

    @Test
    public void popupAndBottomAdAreCountedPerIdAndANewIdStartsAgain() throws Exception {
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            shown.add(launchShowing());
        }
        // The ad is shown up to its display count of 3; the popup hides once, then shows twice.
        assertEquals(Arrays.asList("-,ad", "popup,ad", "popup,ad", "-,-"), shown);

        // New ids make the saved counts no longer apply, so both start again: the popup is silent
        // once, then shows.
        portalData(data -> {
            ((ObjectNode) data.get("configs").get("popup")).put("id", "popup-2013-08");
            ((ObjectNode) data.get("configs").get("bottom_ad")).put("id", "ad-2013-08");
        });
        shown.clear();
        for (int i = 0; i < 3; i++) {
            shown.add(launchShowing());
        }
        // A new ad id starts at count 1, so it is shown twice.
        assertEquals(Arrays.asList("-,ad", "popup,ad", "popup,-"), shown);
    }

    private static long featureFetches() {
        // Counts banner fetches in the server's request log.
        return PortalServer.requests().stream().filter(r -> r.contains("/config/feature")).count();
    }

    @Test
    public void bannerItemsAreCachedAndFetchedAgainOnlyWhenOlderThanAnHour() {
        launchShowing();
        awaitConfig("feature");
        assertEquals(1, featureFetches());

        ActivityController<HomeActivity> again = launch();
        // Three children right after launch means the banner was filled from the cache before any
        // reply.
        assertEquals(3, ((HorizontalPager) again.get().findViewById(R.id.Banner)).getChildCount());
        awaitConfig("popup");
        awaitConfig("bottom_ad");
        settle(300);
        // Still one fetch: a cache younger than an hour is not fetched again.
        assertEquals(1, featureFetches());
        again.pause().stop().destroy();

        CachedData cached = CachedData.readFromDatabase("Home.HomeTab.BannerItems");
        // Backdates the cache by one hour and one second, just past the limit.
        cached.setUpdatedAt(System.currentTimeMillis() - 60 * 60 * 1000 - 1000);
        cached.save(DataMgr.getInstance(), "Home.HomeTab.BannerItems");
        HorizontalPager banner = (HorizontalPager) launch().get().findViewById(R.id.Banner);
        // The old items show until the new ones come.
        assertEquals(3, banner.getChildCount());
        awaitConfig("feature");
        assertEquals(2, featureFetches());
    }

    @Test
    public void aFailedBannerFetchIsRetriedFiveTimesFiveSecondsApart() throws Exception {
        // Without the feature config every banner fetch fails, and the banner keeps its single
        // default item.
        portalData(data -> ((ObjectNode) data.get("configs")).remove("feature"));
        HomeActivity home = launch().get();
        HorizontalPager banner = (HorizontalPager) home.findViewById(R.id.Banner);
        assertEquals("高清海量 看片神器",
                ((TextView) banner.getChildAt(0).findViewById(R.id.Title)).getText().toString());
        for (int i = 1; i <= 6; i++) {
            int fetches = i;
            // For attempt i, waits until the screen has had i feature replies.
            waitFor("fetch " + i, () -> Collections.frequency(CONFIGS, "feature") == fetches);
            // 4900 ms after a failure no new fetch may have gone out yet; the next 100 ms reaches
            // five seconds and lets it go.
            idle(4900);
            settle(200);
            assertEquals(i, featureFetches());
            idle(100);
        }
        settle(500);
        // Six fetches in all, the first plus five retries, and none after that.
        assertEquals(6, featureFetches());
        assertEquals(1, banner.getChildCount());
    }
}
