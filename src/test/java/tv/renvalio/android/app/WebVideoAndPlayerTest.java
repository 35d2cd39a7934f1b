/*
 * Drives WebVideoActivity, which turns a video page address into a direct media URL. The URL comes
 * either from the parse API's reply or from the page's script calling AndroidUtils.setResult. The
 * activity then starts VideoPlayerActivity with videoPlayUrl, sectionCount and videoId extras and
 * finishes itself. The player tests feed those intents back in and move through sections by
 * completion, next, previous and the quality menu, polling with waitFor because each section URL
 * arrives asynchronously. Local file lists need no request and switch at once, and VideoLoader is
 * checked directly for the order of its callbacks.
 */
package tv.renvalio.android.app;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.R;
import tv.renvalio.android.api.VideoParsePlayUrlApi;
import tv.renvalio.android.widget.VideoLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.nextStarted;
import static tv.renvalio.android.AppTestSupport.waitFor;

/** The web video screen and the players, with VideoLoader's sections. */
@RunWith(RobolectricTestRunner.class)
public class WebVideoAndPlayerTest {

    /**
     * Base of every media URL the portal returns; the expected values append the video id, the
     * section index as the file name and, for parse results, a quality parameter.
     */
    private static final String MEDIA = "http://media.video-portal.example/video/";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessWithPortal();
    }

    /** The intent SeriesActivity makes for an intent://…WebVideoActivity/?url=… selection. */
    private static Intent webVideo(String videoId, String pageUrl) {
        // Extras as WebVideoActivity reads them: section 0 asks for the first part, and the page
        // URL decides whether the activity closes, parses or shows the page.
        return new Intent().putExtra("videoId", videoId).putExtra("videoPageUrl", pageUrl)
                .putExtra("section", 0).putExtra("seriesId", "s").putExtra("seriesName", "n").putExtra("type", 1);
    }

    /**
     * Reads, through Robolectric's shadow, the URI the activity last set on its VideoView.
     */
    private static ShadowVideoView video(VideoPlayerActivity a) {
        return shadowOf((VideoView) a.findViewById(R.id.VideoView));
    }

    private static void waitForUri(VideoPlayerActivity a, String uri) {
        // Polls because the player sets each section only when its URL request answers; the
        // expected URI doubles as the wait's description.
        waitFor(uri, () -> uri.equals(video(a).getVideoURIString()));
    }

    private static void complete(VideoPlayerActivity a) {
        // Fires the VideoView's completion listener as at the end of a section, passing null for
        // the MediaPlayer.
        video(a).getOnCompletionListener().onCompletion(null);
    }

    private static void click(VideoPlayerActivity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void directUrlFromTheParseCallStartsThePlayerAfterOneAndAHalfSeconds() {
        WebVideoActivity a = Robolectric.buildActivity(WebVideoActivity.class,
                webVideo("v-movie-1-lumen", "http://www.lumen.tv.example/v/v-movie-1-lumen.html")).setup().get();
        // No player intent exists until the page loads, and even then none is started until 1500
        // ms of idle time have passed.
        waitFor("the page", () -> shadowOf((WebView) a.findViewById(R.id.Web)).getLastLoadedUrl() != null);
        assertTrue(shadowOf(a).peekNextStartedActivity() == null);
        AppTestSupport.idle(1500);
        Intent player = nextStarted(a);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The parse call's URL arrives with quality=1 for the first section, and the player is
        // told there are two sections.
        assertEquals(MEDIA + "v-movie-1-lumen/0.mp4?quality=1", player.getStringExtra("videoPlayUrl"));
        assertEquals(2, player.getIntExtra("sectionCount", 0));
        assertTrue(a.isFinishing());

        // The player with that intent: sections one after another; a quality change starts again.
        VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        waitForUri(p, MEDIA + "v-movie-1-lumen/0.mp4?quality=1");
        // Section 0 has no previous button, and after completion the last of the two sections has
        // no next button.
        assertEquals(View.GONE, p.findViewById(R.id.player_overlay_previous).getVisibility());
        complete(p);
        waitForUri(p, MEDIA + "v-movie-1-lumen/1.mp4?quality=1");
        assertEquals(View.GONE, p.findViewById(R.id.player_overlay_next).getVisibility());
        shadowOf(p).clickMenuItem(1); // 高清
        // The higher quality restarts from section 0, and next then keeps quality=2 for section 1.
        waitForUri(p, MEDIA + "v-movie-1-lumen/0.mp4?quality=2");
        click(p, R.id.player_overlay_next);
        waitForUri(p, MEDIA + "v-movie-1-lumen/1.mp4?quality=2");
        complete(p);
        // Completing the last section ends the player.
        assertTrue(p.isFinishing());
    }

    @Test
    public void pageResultThroughAndroidUtilsStartsThePlayer() throws Exception {
        String page = "http://www.kestrel.tv.example/v/v-movie-3-kestrel.html";
        WebVideoActivity a = Robolectric.buildActivity(WebVideoActivity.class, webVideo("v-movie-3-kestrel", page))
                .setup().get();
        WebView web = (WebView) a.findViewById(R.id.Web);
        waitFor("the page", () -> page.equals(shadowOf(web).getLastLoadedUrl()));
        // Links load only on the page's own host, where a page can reach AndroidUtils.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/x.html");
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // A link on the page's own host, here with a fragment, is loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "#2");
        assertEquals(page + "#2", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        // Finishing the page loads a javascript: URL into it, which is how the parse script runs
        // there.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));

        // The object registered under AndroidUtils is invoked by reflection with the JSON a page
        // script would pass.
        Object utils = shadowOf(web).getJavascriptInterface("AndroidUtils");
        Method setResult = utils.getClass().getMethod("setResult", String.class);
        setResult.invoke(utils, "{\"url\": \"" + MEDIA + "v-movie-3-kestrel/0.mp4\", \"sectionCount\": 3}");
        Intent player = nextStarted(a);
        // The URL from setResult is passed on as given, with no quality added, and its
        // sectionCount and the screen's videoId also reach the player.
        assertEquals(MEDIA + "v-movie-3-kestrel/0.mp4", player.getStringExtra("videoPlayUrl"));
        assertEquals(3, player.getIntExtra("sectionCount", 0));
        assertEquals("v-movie-3-kestrel", player.getStringExtra("videoId"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageWithoutAddressClosesWithItsMessage() {
        // An empty page address closes the screen at once with the load-failure toast.
        WebVideoActivity a = Robolectric.buildActivity(WebVideoActivity.class, webVideo("v", "")).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("无法加载视频地址...", ShadowToast.getTextOfLatestToast());

        // A domain ending of no listed kind, and no parse script for the video: the page shows.
        String page = "http://www.video.example.kr/v/1.html";
        WebVideoActivity b = Robolectric.buildActivity(WebVideoActivity.class, webVideo("no-such-video", page)).setup().get();
        waitFor("the page", () -> page.equals(shadowOf((WebView) b.findViewById(R.id.Web)).getLastLoadedUrl()));
    }

    @Test
    public void playerStartedThroughItsActionLoadsEachSectionAndHasPlayPauseNextPrevious() {
        // Started by its action with only a video id and a title, the player makes its own parse
        // call instead of receiving a URL.
        Intent intent = new Intent("tv.renvalio.android.app.VideoPlayerActivity")
                .putExtra("videoId", "v-movie-3-kestrel").putExtra("title", "最后的约定 正片");
        VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        waitForUri(p, MEDIA + "v-movie-3-kestrel/0.mp4?quality=1");
        // The view is on screen and in the started state once the first URI is set.
        assertTrue(p.findViewById(R.id.VideoView).isShown() && video(p).getCurrentVideoState() == ShadowVideoView.START);
        // The play button toggles the VideoView between pause and resume.
        click(p, R.id.player_overlay_play);
        assertFalse(((VideoView) p.findViewById(R.id.VideoView)).isPlaying());
        click(p, R.id.player_overlay_play);
        assertTrue(((VideoView) p.findViewById(R.id.VideoView)).isPlaying());

        complete(p);
        waitForUri(p, MEDIA + "v-movie-3-kestrel/1.mp4?quality=1");
        // Three taps before any reply: only the reply for the last section asked for plays.
        click(p, R.id.player_overlay_previous);
        click(p, R.id.player_overlay_next);
        click(p, R.id.player_overlay_next);
        // From section 1, previous then next twice asks for sections 0, 1 and 2; settling for
        // another second checks that a late reply for 0 or 1 never replaces section 2.
        waitForUri(p, MEDIA + "v-movie-3-kestrel/2.mp4?quality=1");
        AppTestSupport.settle(1000);
        assertEquals(MEDIA + "v-movie-3-kestrel/2.mp4?quality=1", video(p).getVideoURIString());
        // Section 2 is the last of three, so next is hidden.
        assertEquals(View.GONE, p.findViewById(R.id.player_overlay_next).getVisibility());

        // A video the parse call never gives: the player says so after its last call.
        Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("videoId", "no-such-video")).setup();
        // The failure shows only as a toast, so the wait polls for that text.
        waitFor("the failure", () -> "片源载入失败...".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadedFilesPlayOneAfterAnother() {
        String[] files = {"file:///sdcard/peach/v/0.mp4", "file:///sdcard/peach/v/1.mp4"};
        Intent intent = new Intent().putExtra("videoPlayUrl", files[0]).putExtra("videoPlayUris", files);
        // A videoPlayUris list plays with no request, so each URI is already set when checked and
        // no wait is needed.
        VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertEquals(files[0], video(p).getVideoURIString());
        complete(p);
        assertEquals(files[1], video(p).getVideoURIString());
        complete(p);
        // Completing the last file closes the player, as it does with parsed sections.
        assertTrue(p.isFinishing());

        // The loader tells that it starts before the file it gives.
        List<String> events = new ArrayList<String>();
        // With a play list set, loadSection(1) reports its start and then files[1] before
        // returning, so the events can be checked without waiting.
        VideoLoader loader = new VideoLoader(p, new VideoParsePlayUrlApi(new String[] {"v"}));
        loader.setOnLoadListener(new VideoLoader.OnLoadListener() {
            public void onStartLoading(VideoLoader l, int section) { events.add("start " + section); }
            public void onFinishLoading(VideoLoader l, int section, String url) { events.add(url); }
            public void onLoadingError(VideoLoader l) { events.add("error"); }
        });
        loader.setPlayList(files);
        loader.loadSection(1);
        assertEquals("[start 1, " + files[1] + "]", events.toString());
    }
}
