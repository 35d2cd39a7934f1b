/*
 * Adds downloads from the movie button on SeriesActivity and from the TV and variety selection
 * screens. Each chosen item must lead to a service start with type 2 and a VideoDownloadInfo. Each
 * screen asks the user to confirm the source and then loads every episode page in a WebView, whose
 * script reports the media address through AndroidUtils; runPageScript plays that part here. Items
 * are added in the order chosen, and already finished episodes are refused. A batch that fails,
 * from an empty report or from episodes the portal no longer marks downloadable, ends with a
 * failure toast and the list shown again.
 */
package tv.renvalio.android.peach;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.fasterxml.jackson.databind.node.ObjectNode;

import tv.renvalio.android.AppTestSupport;
import java.util.ArrayList;
import java.util.Arrays;

import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.VideoDownloadInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.waitFor;
import static tv.renvalio.android.peach.DownloadTestSupport.*;

/** A download added from each kind of series reaches the download service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAddTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessWithPortal();
    }

    /**
     * Passes a Series carrying only its id; the screen loads the rest, which is why callers wait
     * for its buttons.
     */
    private <T extends Activity> T open(Class<T> screen, String seriesId) {
        Series series = new Series();
        series.setId(seriesId);
        Intent intent = new Intent(app(), screen).putExtra("series", series);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private VideoDownloadInfo nextAdded() {
        // Takes the oldest service start not yet read, so repeated calls follow the order in which
        // tasks were added; it fails if no service was started.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(2, intent.getIntExtra("type", 0));
        return (VideoDownloadInfo) intent.getSerializableExtra("videoDownloadInfo");
    }

    @Test
    public void movieDownloadOnMobileNetworkWarnsThenHandsTheTaskToTheService() throws Exception {
        // Without the Wi-Fi setup, the click first warns about a mobile network and then asks to
        // confirm the source.
        SeriesActivity activity = open(SeriesActivity.class, "series-movie-1");
        waitFor("series", () -> activity.findViewById(R.id.MovieDownBtn) != null
                && activity.findViewById(R.id.MovieDownBtn).isShown());
        activity.findViewById(R.id.MovieDownBtn).performClick();
        confirm("2G/3G");
        confirm("即将下载lumen的视频");
        WebView web = activity.findViewById(R.id.Web);
        // Waits until the page has AndroidUtils bound before running its script, since the result
        // comes back through that interface.
        waitFor("page", () -> shadowOf(web).getJavascriptInterface("AndroidUtils") != null);
        runPageScript(web);
        AppTestSupport.idle(100);
        VideoDownloadInfo info = nextAdded();
        assertEquals("v-movie-1-lumen", info.getVideoId());
        assertEquals("雨夜追踪", info.getTitle());
        assertEquals(2, info.getSectionCount());
        // The task records the first section's URL at quality 1, the section count, and the series
        // name as its title.
        assertEquals("http://media.video-portal.example/video/v-movie-1-lumen/0.mp4?quality=1", info.getUrl());
        assertEquals("下载任务添加完成:)", ShadowToast.getTextOfLatestToast());

        SeriesActivity none = open(SeriesActivity.class, "series-movie-3");
        waitFor("series", () -> none.findViewById(R.id.MovieDownBtn) != null);
        // On Wi-Fi there is no network warning, so a series without sources fails at once with a
        // toast and starts no service.
        deviceWithCardOnWifi();
        none.findViewById(R.id.MovieDownBtn).performClick();
        assertEquals("暂无片源，添加下载失败:)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /** The app's first screen has started the download service, as on every launch. */
    private void launchedApp(VideoDownloadInfo... finished) {
        deviceWithCardOnWifi();
        // Stores the given finished downloads under the Download.File setting before HomeActivity
        // launches, so they count as existing tasks; serve then lets the started service run once.
        DataMgr.init(app());
        DataMgr.getInstance().updateSetting(new Setting("Download.File", new ArrayList<>(Arrays.asList(finished))));
        Robolectric.buildActivity(HomeActivity.class).setup();
        serve(null);
    }

    private <T extends Activity> T fromSeriesScreen(Class<T> screen, String seriesId, int downButton) {
        SeriesActivity series = open(SeriesActivity.class, seriesId);
        waitFor("series", () -> series.findViewById(downButton) != null && series.findViewById(downButton).isShown());
        series.findViewById(downButton).performClick();
        // The series screen only starts the selection screen, and the test builds that screen from
        // the very intent that was started.
        Intent intent = shadowOf(series).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Confirms the source, then plays each page's script in turn as its page loads. */
    private void confirmAndRunPages(Activity screen, String source, int pages) throws Exception {
        confirm("即将下载来自" + source + "的视频");
        // The list stays hidden while the batch runs.
        assertFalse(screen.findViewById(R.id.scroll).isShown());
        WebView web = screen.findViewById(R.id.Web);
        String done = null;
        // Each page must differ from the last one handled, so the loop waits for the next
        // episode's page instead of rerunning the previous one.
        for (int i = 0; i < pages; i++) {
            String before = done;
            waitFor("page", () -> shadowOf(web).getLastLoadedUrl() != null
                    && shadowOf(web).getLastLoadedUrl().startsWith("http") && !shadowOf(web).getLastLoadedUrl().equals(before));
            done = shadowOf(web).getLastLoadedUrl();
            runPageScript(web);
            runPageScript(web); // the page finished loading again
        }
        AppTestSupport.idle(1000);
        // The list comes back once the batch ends.
        assertTrue(screen.findViewById(R.id.scroll).isShown());
        // A link to another site is not followed in the view that AndroidUtils is bound to.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/");
        assertFalse("http://elsewhere.example/".equals(shadowOf(web).getLastLoadedUrl()));
    }

    /**
     * A page whose script reports no address ends the batch with the failure message and the
     * list back; so does a video that the portal no longer lets download.
     */
    private void failedBatches(Activity screen, String source, Runnable choose, String result) throws Exception {
        // The first round fails on the page's report. Before the second round every episode is
        // made non-downloadable in the portal data, so that round fails without any page being
        // reported.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            TextView btnSelect = screen.findViewById(R.id.btnSelect);
            if (btnSelect.getText().toString().equals("下载")) { // nothing chosen
                choose.run();
            }
            btnSelect.performClick();
            confirm("即将下载来自" + source + "的视频");
            WebView web = screen.findViewById(R.id.Web);
            if (i == 0) {
                waitFor("page", () -> shadowOf(web).getLastLoadedUrl().startsWith("http"));
                report(web, result);
            }
            waitFor("failure", () -> screen.findViewById(R.id.scroll).isShown());
            assertEquals("下载任务添加失败:)", ShadowToast.getTextOfLatestToast());
            if (i == 0) {
                HomeJobsTest.portalData(data -> data.get("series").forEach(series -> series.path("episodes")
                        .forEach(episodes -> ((ObjectNode) episodes).put("downloadable", false))));
            }
        }
    }

    @Test
    public void tvEpisodesChosenOnTheSelectionScreenAreAddedOneAfterAnother() throws Exception {
        VideoDownloadInfo done = new VideoDownloadInfo();
        done.setVideoId("earlier");
        done.setSeriesName("星光旅馆2");
        done.setNumber(2);
        launchedApp(done);
        DownloadSelectionActivity screen = fromSeriesScreen(DownloadSelectionActivity.class, "series-tv-2", R.id.TVDownBtn);
        ViewGroup buttons = screen.findViewById(R.id.btnContainer);
        // Episode buttons come in two rows, and the select button only prompts while nothing is
        // chosen.
        assertEquals(2, buttons.getChildCount());
        TextView btnSelect = screen.findViewById(R.id.btnSelect);
        btnSelect.performClick();
        assertEquals("请选择待下载剧集:)", ShadowToast.getTextOfLatestToast());
        Button second = (Button) ((ViewGroup) buttons.getChildAt(0)).getChildAt(1);
        second.performClick();
        // Episode 2 is in the finished list from launchedApp, so choosing it is refused.
        assertEquals("下载任务已存在，请到下载管理中查看:)", ShadowToast.getTextOfLatestToast());
        assertFalse(((ViewGroup) buttons.getChildAt(1)).getChildAt(0).isEnabled()); // 6 is missing
        ((ViewGroup) buttons.getChildAt(0)).getChildAt(2).performClick();
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(2).performClick();
        // Choosing episodes switches the select button to its done label, and pressing it starts
        // the batch.
        assertEquals("完成", btnSelect.getText().toString());
        btnSelect.performClick();
        confirmAndRunPages(screen, "lumen", 2);
        assertEquals("下载任务添加成功。", ShadowToast.getTextOfLatestToast());
        // Episodes 3 and 8 are added in the order chosen, each titled by series name and number.
        assertEquals("星光旅馆2第3集", nextAdded().getTitle());
        assertEquals("星光旅馆2第8集", nextAdded().getTitle());
        // Row 1 starts at episode 6, so its third button is episode 8.
        assertEquals("8", ((Button) ((ViewGroup) buttons.getChildAt(1)).getChildAt(2)).getText().toString());

        View fourth = ((ViewGroup) buttons.getChildAt(0)).getChildAt(3);
        // An empty JSON object as the report gives no address, so the batch fails.
        failedBatches(screen, "lumen", () -> fourth.performClick(), "{}");
    }

    @Test
    public void varietySetsChosenFromTheirTabsAreAddedOneAfterAnother() throws Exception {
        launchedApp();
        DownloadVarietyActivity screen = fromSeriesScreen(DownloadVarietyActivity.class, "series-variety-2", R.id.VarietyDownBtn);
        // The tabs are the hot list and then ranges running from newest to oldest; the hot tab
        // lists seven sets.
        assertEquals("热门", ((TextView) screen.findViewById(R.id.Page1)).getText().toString());
        assertEquals("14 - 5", ((TextView) screen.findViewById(R.id.Page2)).getText().toString());
        assertEquals("4 - 1", ((TextView) screen.findViewById(R.id.Page3)).getText().toString());
        ViewGroup sets = screen.findViewById(R.id.EpisodeList);
        assertEquals(7, sets.getChildCount());
        screen.findViewById(R.id.btnSelect).performClick();
        assertEquals("请选择待下载剧集:)", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.Page3).performClick();
        // The last tab holds sets 4 down to 1, so indexes 0 and 3 pick sets 4 and 1.
        assertEquals(4, sets.getChildCount());
        assertEquals("第4场", ((TextView) sets.getChildAt(0).findViewById(R.id.Title)).getText().toString());
        sets.getChildAt(0).performClick();
        sets.getChildAt(3).performClick();
        screen.findViewById(R.id.btnSelect).performClick();
        confirmAndRunPages(screen, "kestrel", 2);
        assertEquals("下载任务添加成功。", ShadowToast.getTextOfLatestToast());
        VideoDownloadInfo first = nextAdded();
        assertEquals("歌王之夜 第4场", first.getTitle());
        // The first task carries three sections.
        assertEquals(3, first.getSectionCount());
        assertEquals("歌王之夜 第1场", nextAdded().getTitle());

        // Here the report is a plain string rather than JSON, which also fails the batch.
        failedBatches(screen, "kestrel", () -> sets.getChildAt(1).performClick(), "找不到视频");
    }
}
