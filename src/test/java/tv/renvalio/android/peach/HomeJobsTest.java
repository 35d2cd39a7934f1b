/*
 * Drives HomeActivity against PortalServer's data as a user would: catalogue paging and opening a
 * series, the banner's timed advance and dot indicator, the popup's hide and display counts across
 * relaunches, and the bottom ad's close surviving a restart. freshHome resets the process and
 * hooks a NetworkMgr listener that records each ConfigShowApi id into the static CONFIGS list,
 * which launch clears; awaitConfig polls that list so a test knows a config reply reached the
 * screen. portalData rewrites the server's data before a launch. The helpers are static and
 * package-visible so HomeRulesTest reuses them.
 */
package tv.renvalio.android.peach;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.peach.widget.SeriesAdapter;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.view.HorizontalPager;
import tv.renvalio.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.idle;
import static tv.renvalio.android.AppTestSupport.settle;
import static tv.renvalio.android.AppTestSupport.waitFor;

/** The home screen's catalogue, banner, popup and bottom ad, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeJobsTest {

    /** Config ids whose responses NetworkMgr handed out (to this listener, then to the screen). */
    static final List<String> CONFIGS = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        freshHome();
    }

    /** A fresh process, and the config responses noted as the screen gets them. */
    static void freshHome() throws Exception {
        AppTestSupport.freshProcessWithPortal();
        // NetworkMgr must be initialised before getInstance, and the listener added before any
        // launch, so no config reply is missed.
        NetworkMgr.init(RuntimeEnvironment.getApplication());
        NetworkMgr.getInstance().addOnApiCallFinishedListener(r -> {
            if (r.getApi() instanceof ConfigShowApi) {
                CONFIGS.add(((ConfigShowApi<?>) r.getApi()).getConfigId());
            }
        });
    }

    static ActivityController<HomeActivity> launch() {
        // Clearing here, before the build, means awaitConfig only sees replies received after this
        // launch began.
        CONFIGS.clear();
        return Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    static String footer(HomeActivity home) {
        ListView list = (ListView) home.findViewById(R.id.List);
        // The footer is searched for inside the list, since it is a list footer view rather than
        // part of the activity layout.
        return ((TextView) list.findViewById(R.id.Btn)).getText().toString();
    }

    /** Gives the stand-in its data file changed so. */
    static void portalData(Consumer<ObjectNode> change) throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode data = (ObjectNode) json.readTree(new File(PortalServer.DATA_FILE));
        // The change edits the tree in memory; the server's own data file is left untouched.
        change.accept(data);
        File file = new File("target/portal-data-changed.json");
        json.writeValue(file, data);
        // The property is set only around reset, so the server picks up the changed file now and a
        // later reset without it goes back to the default data.
        System.setProperty("portal.data", file.getPath());
        PortalServer.reset();
        System.clearProperty("portal.data");
    }

    /** The laid-out row of the list with that title, or null. */
    static View row(ListView list, String title) {
        // Only laid-out children are searched, so a row scrolled out of view gives null; header
        // and footer lack the R.id.Series tag and are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag(R.id.Series) != null
                    && ((TextView) row.findViewById(R.id.Title)).getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void catalogueLoadsPageAfterPageAsTheListScrollsAndOpensASeries() throws Exception {
        // 25 more Korean series, so the catalogue spans two pages of 20.
        portalData(data -> {
            ArrayNode series = (ArrayNode) data.get("series");
            for (int i = 0; i < 25; i++) {
                // Each extra is a copy of the sixth series with its own id and name, giving 25
                // more entries.
                series.add(((ObjectNode) series.get(5).deepCopy()).put("id", "extra-" + i).put("name", "补充" + i));
            }
        });

        HomeActivity home = launch().get();
        ListView list = (ListView) home.findViewById(R.id.List);
        assertEquals("正在载入中，请稍候...", footer(home));
        // More than two items means rows beyond the header and footer have arrived.
        waitFor("first page", () -> list.getAdapter().getCount() > 2);
        // 20 of page one, less the one not ready and the paid one; header and footer besides.
        assertEquals(18 + 2, list.getCount());
        assertNotNull(row(list, "雨夜追踪"));

        // Selecting the last position brings the footer into view, which is what asks for the next
        // page.
        list.setSelection(list.getCount() - 1);
        waitFor("last page", () -> footer(home).equals("没有更多了..."));
        assertEquals(18 + 16 + 2, list.getCount());
        List<String> names = new ArrayList<String>();
        // Reads the wrapped SeriesAdapter's filtered data, which covers every loaded series and
        // not only the rows laid out.
        for (Series s : ((SeriesAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getListData()) {
            names.add(s.getName());
        }
        assertFalse(names.contains("未映之城"));
        assertFalse(names.contains("王冠之下"));
        assertTrue(names.contains("补充24"));

        list.setSelection(0);
        // After scrolling back the top rows must be laid out again before they can be found and
        // clicked.
        waitFor("top rows", () -> row(list, "雨夜追踪") != null);
        row(list, "雨夜追踪").performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("series-movie-1", ((Series) started.getSerializableExtra("series")).getId());
    }

    /** Waits until the screen has had the response of that config since the last launch(). */
    static void awaitConfig(String configId) {
        waitFor(configId, () -> CONFIGS.contains(configId));
    }

    static int whiteDot(HomeActivity home) {
        Spanned dots = (Spanned) ((TextView) home.findViewById(R.id.BannerIndicator)).getText();
        // One coloured span marks the current dot and each dot takes two characters, so a span
        // starting at 4 means page 2.
        return dots.getSpanStart(dots.getSpans(0, dots.length(), ForegroundColorSpan.class)[0]) / 2;
    }

    @Test
    public void bannerPagesAdvanceEveryFiveSecondsWithTheirDotsAndOpenTheirItems() {
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();
        HorizontalPager banner = (HorizontalPager) home.findViewById(R.id.Banner);
        waitFor("banner items", () -> banner.getChildCount() == 3);
        assertEquals("夏日韩剧片单", ((TextView) banner.getChildAt(2).findViewById(R.id.Title)).getText().toString());
        // Both end images must have arrived before the five-second steps are counted.
        waitFor("banner images", () -> ((ImageView) banner.getChildAt(0).findViewById(R.id.Image)).getDrawable() != null
                && ((ImageView) banner.getChildAt(2).findViewById(R.id.Image)).getDrawable() != null);
        assertEquals(0, whiteDot(home));
        // Each 5000 ms step moves one page, and after the last page the banner wraps back to 0.
        for (int next : new int[] {1, 2, 0}) {
            idle(5000);
            assertEquals(next, banner.getCurrentScreen());
            assertEquals(next, whiteDot(home));
        }

        // Item 1 is a series, so it opens SeriesActivity; item 2 is a page, so it starts an
        // ACTION_VIEW for its URL.
        banner.getChildAt(1).performClick();
        Intent series = shadowOf(home).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("series-variety-1", ((Series) series.getSerializableExtra("series")).getId());
        banner.getChildAt(2).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.video-portal.example/page/summer/?from=default", page.getDataString());

        // A closed home screen's banner advances no more.
        controller.pause().stop().destroy();
        // The banner was on 0 when the screen closed, so still being on 0 five seconds later shows
        // its timer stopped.
        idle(5000);
        assertEquals(0, banner.getCurrentScreen());
    }

    @Test
    public void popupIsSilentForItsHideCountThenShownUpToItsDisplayCountAcrossRestarts() {
        // The stand-in's popup: hide 1, display 2.
        for (boolean shown : new boolean[] {false, true, true, false}) {
            // Resetting makes getLatestAlertDialog report only a dialog from this launch, or null.
            ShadowAlertDialog.reset();
            ActivityController<HomeActivity> controller = launch();
            awaitConfig("popup");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(shown, dialog != null && dialog.isShowing());
            if (shown) {
                assertEquals("新版本上线啦，快来看看有什么变化吧！", shadowOf(dialog).getMessage().toString());
                // The positive button both opens the popup's page and dismisses the dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle(100);
                assertEquals("http://www.video-portal.example/page/whatsnew/?from=default",
                        shadowOf(controller.get()).getNextStartedActivity().getDataString());
                assertFalse(dialog.isShowing());
            }
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void bottomAdShowsOnceLoadedOpensItsUrlAndStaysClosedAfterARestart() {
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();
        View ad = home.findViewById(R.id.BottomAd);
        waitFor("bottom ad", () -> ad.getVisibility() == View.VISIBLE);
        home.findViewById(R.id.BottomAdImage).performClick();
        assertEquals("http://www.video-portal.example/app/ferryplayer/?from=default",
                shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.BtnCloseBottomAd).performClick();
        assertEquals(View.GONE, ad.getVisibility());
        controller.pause().stop().destroy();

        HomeActivity again = launch().get();
        // Waiting for the config and then settling gives a late show the chance to happen, so GONE
        // proves the close was remembered.
        awaitConfig("bottom_ad");
        settle(500);
        assertEquals(View.GONE, again.findViewById(R.id.BottomAd).getVisibility());
    }
}
