/*
 * Exercises the series screen in Robolectric against the portal server started before each test,
 * for a movie, TV series and variety shows. Each test opens the screen through open, which returns
 * only once content is on screen. The tests then read views by id through text, episodes, tabs and
 * items, and read the play-selection requests the portal recorded through playRequests. dialog
 * waits for a showing AlertDialog, so a test must dismiss one dialog before waiting on the next.
 * Portal data can be changed with HomeJobsTest.portalData, and the change shows up in screens
 * opened afterwards.
 */
package tv.renvalio.android.peach;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.data.Series;
import tv.renvalio.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.nextStarted;
import static tv.renvalio.android.AppTestSupport.onWifi;
import static tv.renvalio.android.AppTestSupport.waitFor;

/** The series screen of a movie, a TV series and a variety show; their paging rules. */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreensTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a new process state with the portal running, then reports a Wi-Fi
        // connection before any screen is built.
        AppTestSupport.freshProcessWithPortal();
        onWifi();
    }

    /** Opens the series screen as the catalogue does: with a series known by its id. */
    static SeriesActivity open(String seriesId) {
        // Only the id is set; the title, people, episodes and sources the tests assert all come
        // from the portal's reply.
        Series series = new Series();
        series.setId(seriesId);
        SeriesActivity a = Robolectric.buildActivity(SeriesActivity.class,
                new Intent().putExtra("series", series)).setup().get();
        // Returns only once Main is visible and has at least one child, so callers can read
        // details and episode lists without waiting themselves.
        waitFor("the series", () -> a.findViewById(R.id.Main).getVisibility() == View.VISIBLE
                && ((ViewGroup) a.findViewById(R.id.Main)).getChildCount() > 0);
        return a;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The play-selection requests the stand-in has had. */
    static List<String> playRequests() {
        List<String> out = new ArrayList<String>();
        for (String r : PortalServer.requests()) {
            if (r.contains("/video/play_selection")) {
                // Keeps everything after the first "videoIds=" (9 characters), so videoIds must be
                // the last parameter; "%2C" is the URL-encoded comma, so "videoIds=a%2Cb" yields
                // "a,b".
                out.add(r.substring(r.indexOf("videoIds=") + 9).replace("%2C", ","));
            }
        }
        return out;
    }

    /** The dialog on top once it shows (not the progress one). */
    static AlertDialog dialog() {
        // ProgressDialog is a subclass of AlertDialog, so the type check alone would accept the
        // progress dialog. isShowing makes a dismissed latest dialog wait for a new one.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Plain string adapters give CharSequence items; for other adapters the row view is
            // built and its Name text is read.
            out.add(item instanceof CharSequence ? item.toString()
                    : ((TextView) adapter.getView(i, null, null).findViewById(R.id.Name)).getText().toString());
        }
        return out;
    }

    /** The shown episode buttons: "" for the one marked as next to watch, "-n" when disabled. */
    static List<String> episodes(SeriesActivity a) {
        List<String> out = new ArrayList<String>();
        ViewGroup list = (ViewGroup) a.findViewById(R.id.EpisodeList);
        for (int r = 0; r < list.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) list.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                Button b = (Button) row.getChildAt(i);
                // Hidden buttons are skipped, so unused slots in the last row of a page never
                // appear in the list.
                if (b.getVisibility() == View.VISIBLE) {
                    out.add((b.isEnabled() ? "" : "-") + b.getText());
                }
            }
        }
        return out;
    }

    static void clickEpisode(SeriesActivity a, int number) {
        // Episode buttons carry their number as an Integer tag; findViewWithTag compares with
        // equals, so the boxed int matches.
        a.findViewById(R.id.EpisodeList).findViewWithTag(number).performClick();
    }

    @Test
    public void movieShowsItsDetailsPlaysFeaturesAndTrailers() {
        SeriesActivity a = open("series-movie-1");
        assertEquals("雨夜追踪", text(a, R.id.Title));
        assertEquals("别名：Rain Chase", text(a, R.id.Alias));
        assertEquals("郑允成", text(a, R.id.Director));
        assertEquals("李俊浩\n崔智恩", text(a, R.id.Actor));
        assertEquals("2013-03-14", text(a, R.id.ReleasedTime));
        assertEquals("★★★★★", text(a, R.id.Score));
        assertTrue(text(a, R.id.Intro).startsWith("一名刑警"));

        // One play sends both sources' video ids in a single play_selection request.
        a.findViewById(R.id.PlayView).performClick();
        waitFor("play selection", () -> playRequests().size() == 1);
        assertEquals("v-movie-1-lumen,v-movie-1-kestrel", playRequests().get(0));

        assertEquals("观看预告片 (2)", text(a, R.id.BtnClipsText));
        // The play leaves a dialog open; it is dismissed so the next dialog() call waits for the
        // clips list, not this one.
        dialog().dismiss();
        a.findViewById(R.id.BtnClips).performClick();
        AlertDialog clips = dialog();
        assertEquals("[雨夜追踪 正式预告, 预告片2]", items(clips).toString());
        // Item 1 is the second clip, so the request carries only that clip's id and the started
        // activity opens its page on the kestrel host.
        shadowOf(clips).clickOnItem(1);
        waitFor("play selection", () -> playRequests().size() == 2);
        assertEquals("v-movie-1-clip-2", playRequests().get(1));
        assertEquals("http://www.kestrel.tv.example/v/v-movie-1-clip-2.html", nextStarted(a).getDataString());
    }

    /** Downloads the movie, confirming its source. */
    private static void download(SeriesActivity a) {
        // The download button brings up a confirmation dialog, and the positive button accepts the
        // offered source.
        a.findViewById(R.id.MovieDownBtn).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void movieDownloadAddsOneTaskAndTellsWhenItCannot() throws Exception {
        SeriesActivity a = open("series-movie-1");
        WebView web = (WebView) a.findViewById(R.id.Web);
        String page = "http://www.lumen.tv.example/v/v-movie-1-lumen.html";
        download(a);
        // Confirming loads the lumen source page into the screen's hidden WebView, whose script
        // then reports the play URL.
        waitFor("the page", () -> page.equals(shadowOf(web).getLastLoadedUrl()));
        // Links load only on the page's own host, where a page can reach AndroidUtils.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/x.html");
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The page finishes twice, so its script reports twice: one task.
        String result = "{\"url\":\"http://media.video-portal.example/video/v-movie-1-lumen/0.mp4\",\"sectionCount\":2}";
        DownloadTestSupport.report(web, result);
        DownloadTestSupport.report(web, result);
        // Two identical reports start the download service only once: the first poll returns an
        // intent and the second finds none.
        assertNotNull(shadowOf(a.getApplication()).getNextStartedService());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
        // The toast is posted after the service start, so the looper is run briefly before it is
        // read.
        AppTestSupport.idle(100);
        assertEquals("下载任务添加完成:)", ShadowToast.getTextOfLatestToast());

        View progress = a.findViewById(R.id.DownPopupLoadingNotification);
        download(a);
        waitFor("the page", () -> page.equals(shadowOf(web).getLastLoadedUrl()));
        // A report that is not the JSON result ends in the failure toast and hides the loading
        // view.
        DownloadTestSupport.report(web, "no play url");
        AppTestSupport.idle(100);
        assertEquals("下载任务添加失败:)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());

        // The server has no download URL for the movie's videos any more.
        HomeJobsTest.portalData(data -> {
            ((ObjectNode) data.at("/series/0/videos/0")).put("downloadable", false);
            ((ObjectNode) data.at("/series/0/videos/1")).put("downloadable", false);
        });
        // Without the reset, the failure toast from the report above would satisfy the wait at
        // once.
        ShadowToast.reset();
        download(a);
        waitFor("the failure", () -> "下载任务添加失败:)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void tvSeriesPagesEpisodesMarksTheNextAndLinksOut() {
        SeriesActivity a = open("series-tv-1");
        // The header gives a total of 32, but the portal has 26 episodes: 20 show on the first
        // page and 6 on the second.
        assertEquals("在线播放（总32集）", text(a, R.id.OnlinePlay));
        List<String> page = episodes(a);
        assertEquals(20, page.size());
        // Episode 1 has not been watched, so the first button is the empty next-to-watch mark and
        // the left arrow is hidden.
        assertEquals("", page.get(0));
        assertEquals("20", page.get(19));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.EpisodeListEndLeft).getVisibility());
        a.findViewById(R.id.EpisodelistEndRight).performClick();
        assertEquals("[21, 22, 23, 24, 25, 26]", episodes(a).toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.UpdateState).getVisibility());

        clickEpisode(a, 22); // one source: plays at once
        assertEquals("series-tv-1-lumen-22", nextStarted(a).getStringExtra("videoId"));
        // After episode 22 is played, the mark moves to 23 on the same page.
        assertEquals("[21, 22, , 24, 25, 26]", episodes(a).toString());
        waitFor("the watch", () -> PortalServer.watchedVideoIds().contains("series-tv-1-lumen-22"));

        ViewGroup albums = (ViewGroup) a.findViewById(R.id.Albums);
        assertEquals(2, albums.getChildCount()); // shown again after the play, not added twice
        // The album for the open series is drawn in gray and, as the next line shows, clicking the
        // other one opens series-tv-2.
        assertEquals(0xFF777777, ((TextView) albums.getChildAt(0)).getCurrentTextColor()); // this one
        albums.getChildAt(1).performClick();
        assertEquals("series-tv-2", nextStarted(a).getStringExtra("seriesId"));
        a.findViewById(R.id.IntroWrap).performClick();
        assertEquals(DetailActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        a.findViewById(R.id.CopyRightText).performClick();
        Intent page2 = nextStarted(a);
        assertEquals(PageActivity.class.getName(), page2.getComponent().getClassName());
        assertEquals("版权通知", page2.getStringExtra("title"));

        // Opened again, the stand-in's follow puts it on the watched one's page.
        SeriesActivity again = open("series-tv-1");
        assertEquals("[21, 22, , 24, 25, 26]", episodes(again).toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.EpisodeListEndLeft).getVisibility());
    }

    @Test
    public void shortSeriesKeepsItsEpisodesOnOnePage() throws Exception {
        SeriesActivity a = open("series-tv-2");
        // All 8 episodes fit on one page, so the right arrow is hidden; episode 6 shows as "-6"
        // because its button is disabled.
        assertEquals("[, 2, 3, 4, 5, -6, 7, 8]", episodes(a).toString()); // 6 is missing
        assertEquals(View.INVISIBLE, a.findViewById(R.id.EpisodelistEndRight).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.UpdateState).getVisibility());

        // 23 episodes: after episode 22 is watched, still all on one page, 23 marked.
        HomeJobsTest.portalData(data -> ((ObjectNode) data.at("/series/4/episodes/0")).put("to", 23));
        SeriesActivity tv = open("series-tv-1");
        clickEpisode(tv, 22);
        nextStarted(tv);
        List<String> all = episodes(tv);
        // With 23 episodes all stay on one page after episode 22 is watched: 22 is plain, the 23rd
        // slot carries the mark, and both arrows are hidden. With 26 episodes the screen pages as
        // 20 and 6.
        assertEquals(23, all.size());
        assertEquals("22", all.get(21));
        assertEquals("", all.get(22));
        assertEquals(View.INVISIBLE, tv.findViewById(R.id.EpisodeListEndLeft).getVisibility());
        assertEquals(View.INVISIBLE, tv.findViewById(R.id.EpisodelistEndRight).getVisibility());
    }

    @Test
    public void varietyShowsHotThenMonthsInTabsOfFourAndPlaysASet() {
        SeriesActivity a = open("series-variety-1");
        assertEquals("汉江台 KNB ", text(a, R.id.Channel));
        assertEquals("尹明洙 白智贤 ", text(a, R.id.Compere));
        // The hot tab comes first, then months newest first; the tab bar shows four tabs at a
        // time.
        assertEquals("[热门, 07月, 06月, 05月]", tabs(a).toString());
        ViewGroup list = (ViewGroup) a.findViewById(R.id.EpisodeList);
        // The hot tab lists 7 sets, newest first, each titled by its date and set name.
        assertEquals(7, list.getChildCount());
        assertEquals("07-13: 第20期", ((TextView) list.getChildAt(0).findViewById(R.id.Title)).getText().toString());

        list.getChildAt(0).performClick();
        waitFor("play selection", () -> playRequests().size() == 1);
        // Clicking a set plays both its sources together in one request, and the dialog it leaves
        // is dismissed.
        assertEquals("series-variety-1-lumen-20,series-variety-1-kestrel-20", playRequests().get(0));
        dialog().dismiss();

        a.findViewById(R.id.NextPage).performClick();
        // The next page of tabs holds the two remaining months; there is nothing further, so
        // NextPage hides and PrevPage shows.
        assertEquals("[04月, 03月]", tabs(a).toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.NextPage).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.PrevPage).getVisibility());
        assertEquals(4, list.getChildCount()); // 04-06 to 04-27
    }

    @Test
    public void varietyWithoutDatesGroupsByTensOfNumbers() {
        SeriesActivity a = open("series-variety-2");
        // Without dates, 14 sets group from the highest number down in tens: 14 to 5, then the
        // remaining 4 to 1.
        assertEquals("[热门, 14 - 5, 4 - 1]", tabs(a).toString());
        a.findViewById(R.id.Page3).performClick();
        ViewGroup list = (ViewGroup) a.findViewById(R.id.EpisodeList);
        assertEquals(4, list.getChildCount());
        assertEquals("第4场", ((TextView) list.getChildAt(0).findViewById(R.id.Title)).getText().toString());
        // The chosen tab turns black and the others are drawn in gray.
        assertEquals(0xFF000000, ((TextView) a.findViewById(R.id.Page3)).getCurrentTextColor());
        assertEquals(0xFF888888, ((TextView) a.findViewById(R.id.Page1)).getCurrentTextColor());
    }

    static List<String> tabs(SeriesActivity a) {
        List<String> out = new ArrayList<String>();
        // The four tab views are read in order and only the visible ones are kept, so the result
        // is shorter on a partial tab page.
        for (int id : new int[] {R.id.Page1, R.id.Page2, R.id.Page3, R.id.Page4}) {
            if (a.findViewById(id).getVisibility() == View.VISIBLE) {
                out.add(text(a, id));
            }
        }
        return out;
    }
}
