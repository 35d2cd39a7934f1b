/*
 * Tests playback and the detail and page screens reached from SeriesActivity, using
 * SeriesScreensTest's helpers to open a series and read dialogs and texts, and
 * AppTestSupport.nextStarted for the intents fired. Each test starts from a fresh process with the
 * portal server and Wi-Fi. A play click either shows a source chooser or dispatches directly by
 * the source URL's kind; a source played by another app prompts its install until that package is
 * installed, after which the play_selection request names the package and the play intent targets
 * it.
 */
package tv.renvalio.android.peach;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.app.WebVideoActivity;
import tv.renvalio.android.app.YoukuVideoPlayerActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.nextStarted;
import static tv.renvalio.android.AppTestSupport.waitFor;
import static tv.renvalio.android.peach.SeriesScreensTest.dialog;
import static tv.renvalio.android.peach.SeriesScreensTest.items;
import static tv.renvalio.android.peach.SeriesScreensTest.open;
import static tv.renvalio.android.peach.SeriesScreensTest.text;

/** Play (selection, chooser, dispatch by URL, watch, popup), and the detail and page screens. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessWithPortal();
        AppTestSupport.onWifi();
    }

    @Test
    public void playOffersTheSourcesThenStartsThePlayerReportsTheWatchAndShowsThePopup() {
        SeriesActivity a = open("series-movie-1");
        a.findViewById(R.id.PlayView).performClick();
        AlertDialog chooser = dialog();
        assertEquals("[流明视频, 红隼视频]", items(chooser).toString());
        // The lumen source names a raw icon, so the rows keep their image.
        View row = chooser.getListView().getAdapter().getView(1, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.Image).getVisibility());

        shadowOf(chooser).clickOnItem(0);
        Intent player = nextStarted(a);
        assertEquals("tv.renvalio.android.app.VideoPlayerActivity", player.getAction());
        assertEquals("v-movie-1-lumen", player.getStringExtra("videoId"));
        assertEquals("雨夜追踪 正片", player.getStringExtra("title"));
        // Resolving the action proves a manifest activity answers it.
        assertEquals("tv.renvalio.android.app.VideoPlayerActivity", RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(player, 0).activityInfo.name);
        // The popup appears after the player starts.
        assertEquals("新版本上线啦，快来看看有什么变化吧！", shadowOf(dialog()).getMessage());
        // The watch is reported asynchronously, so the test waits until the server has recorded
        // it.
        waitFor("the watch", () -> PortalServer.watchedVideoIds().contains("v-movie-1-lumen"));
    }

    @Test
    public void eachUrlKindGoesToItsScreen() {
        SeriesActivity web = open("series-movie-3");
        web.findViewById(R.id.PlayView).performClick();
        Intent intent = nextStarted(web);
        assertEquals(WebVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.kestrel.tv.example/v/v-movie-3-kestrel.html", intent.getStringExtra("videoPageUrl"));
        assertEquals("v-movie-3-kestrel", intent.getStringExtra("videoId"));
        assertEquals("series-movie-3", intent.getStringExtra("seriesId"));

        SeriesActivity youku = open("series-movie-2");
        youku.findViewById(R.id.PlayView).performClick();
        intent = nextStarted(youku);
        assertEquals(YoukuVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://media.video-portal.example/video/v-movie-2-ferry/0.mp4?quality=1",
                intent.getStringExtra("videoPlayUrl"));
        // The section count travels as a string extra.
        assertEquals("1", intent.getStringExtra("sectionCount"));
    }

    @Test
    public void anotherAppsSourceOffersItsInstallUntilThatAppIsInstalled() {
        // Home fetches the online parameters at start.
        Robolectric.buildActivity(HomeActivity.class).setup();
        SeriesActivity a = open("series-tv-3");
        SeriesScreensTest.clickEpisode(a, 1);
        AlertDialog chooser = dialog();
        assertEquals("[红隼视频, 渡口视频]", items(chooser).toString());
        shadowOf(chooser).clickOnItem(1);
        AlertDialog install = dialog();
        assertEquals("渡口播放器", shadowOf(install).getTitle().toString());
        assertEquals("这个片源要用渡口播放器播放，现在去安装吗？", shadowOf(install).getMessage().toString());
        // The positive button opens the player's install page.
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.video-portal.example/app/ferryplayer/?from=install", intent.getDataString());

        SeriesScreensTest.clickEpisode(a, 1);
        shadowOf(dialog()).clickOnItem(1);
        install = dialog();
        // The negative button dismisses the prompt and starts nothing.
        install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle(100);
        assertFalse(install.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // While the package is not installed, the play_selection request does not name it.
        assertFalse(lastPlayRequest().contains("tv.example.ferryplayer"));

        PackageInfo app = new PackageInfo();
        app.packageName = "tv.example.ferryplayer";
        // Installing into the shadow package manager is all that changes before the next click.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        SeriesScreensTest.clickEpisode(a, 1);
        chooser = dialog();
        assertTrue(lastPlayRequest().contains("tv.example.ferryplayer"));
        shadowOf(chooser).clickOnItem(1);
        intent = nextStarted(a);
        assertEquals("tv.example.ferryplayer", intent.getPackage());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://v.ferry.tv.example/v/series-tv-3-ferry-1.html", intent.getDataString());
    }

    private static String lastPlayRequest() {
        List<String> requests = PortalServer.requests();
        // Searches from the newest request backwards; an empty string when none matched, so
        // contains checks are false.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).contains("/video/play_selection")) {
                return requests.get(i);
            }
        }
        return "";
    }

    @Test
    public void detailShowsTheIntroAndPageShowsItsPageAndOpensItsLinks() {
        SeriesActivity a = open("series-tv-1");
        a.findViewById(R.id.IntroWrap).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, nextStarted(a)).setup().get();
        assertEquals("海边小旅馆里，一群年轻人各自的梦想与爱情。", text(detail, R.id.Description));
        Series crlf = new Series();
        crlf.setIntro("第一行\r\n第二行");
        // A CRLF intro shows with plain line feeds.
        detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("series", crlf)).setup().get();
        assertEquals("第一行\n第二行", text(detail, R.id.Description));

        a.findViewById(R.id.CopyRightText).performClick();
        PageActivity page = Robolectric.buildActivity(PageActivity.class, nextStarted(a)).setup().get();
        assertEquals("版权通知", text(page, R.id.Title));
        WebView web = (WebView) page.findViewById(R.id.Main);
        assertEquals("http://app.example/page/video_copyright_issue/", shadowOf(web).getLastLoadedUrl());

        // An ordinary http link leaves the app as an ACTION_VIEW intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.video-portal.example/page/x/");
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.video-portal.example/page/x/", browser.getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "intent://tv.renvalio.android.peach.SeriesActivity/?seriesId=series-tv-2");
        Intent screen = shadowOf(page).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("series-tv-2", screen.getStringExtra("seriesId"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "intent://tv.renvalio.android.peach.SeriesActivity?seriesId=series-tv-1");
        assertEquals("series-tv-1", shadowOf(page).getNextStartedActivity().getStringExtra("seriesId"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://tv.example.none/?uri=x");
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
