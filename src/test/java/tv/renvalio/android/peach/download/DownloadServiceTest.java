/*
 * Runs the download service, its manager and tasks against the portal's media host, using a
 * storage card and Wi-Fi set up before each test. video builds the request the series screens
 * send, and send posts one request and hands it to the same service instance, which starts a new
 * one when the field is null. The tests check the downloaded files byte for byte against
 * PortalMedia, and they follow progress through the broadcasts' type extras, the manager's lists
 * and the requests the portal logged.
 */
package tv.renvalio.android.peach.download;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.portal.PortalMedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.waitFor;
import static tv.renvalio.android.peach.DownloadTestSupport.*;

/** The download service, its manager and tasks, against the portal's media host. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessWithPortal();
        deviceWithCardOnWifi();
        // DataMgr must be initialised before any request, since the service loads and saves its
        // lists through it.
        DataMgr.init(app());
    }

    /** What the series screens send: a video's first section URL and its section count. */
    public static VideoDownloadInfo video(String videoId, String seriesName, int sections) {
        VideoDownloadInfo info = new VideoDownloadInfo();
        info.setVideoId(videoId);
        info.setSeriesName(seriesName);
        info.setSectionCount(sections);
        info.setType(VideoDownloadInfo.MOVIE);
        // The URL points at section 0; the task builds later sections from the portal, as the
        // parse_play_url requests below show.
        info.setUrl("http://media.video-portal.example/video/" + videoId + "/0.mp4?quality=1");
        return info;
    }

    private void send(int type, VideoDownloadInfo info) {
        requestDownload(type, info);
        // Passing the current service keeps one instance across sends; after it is destroyed the
        // field is set to null so the next send starts a fresh one.
        service = serve(service);
    }

    private static File file(String name) {
        return new File(StorageUtils.getPath(app()), name);
    }

    private static byte[] media(String videoId, int section) {
        // The expected bytes are generated from the same functions the portal serves from, so a
        // file can be compared exactly without storing media.
        byte[] bytes = new byte[(int) PortalMedia.mediaLength(videoId, section)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = PortalMedia.mediaByte(videoId, section, i);
        }
        return bytes;
    }

    private static List<Integer> broadcastTypes() {
        List<Integer> types = new ArrayList<Integer>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // Intents without a type extra count as 0.
            types.add(intent.getIntExtra("type", 0));
        }
        return types;
    }

    @Test
    public void addedVideoHasEverySectionFetchedIntoTheDownloadFolder() throws Exception {
        VideoDownloadInfo info = video("v-movie-1-lumen", "雨夜追踪", 2);
        send(2, info);
        // A second request for the same video adds nothing: only one type-2 broadcast is seen
        // below.
        send(2, video("v-movie-1-lumen", "雨夜追踪", 2));
        // Waiting for both the last file and broadcast 8 ensures the task has finished renaming
        // before the files are read.
        waitFor("both sections", () -> file("雨夜追踪-2.mp4").exists() && broadcastTypes().contains(8));
        assertArrayEquals(media("v-movie-1-lumen", 0), Files.readAllBytes(file("雨夜追踪-1.mp4").toPath()));
        assertArrayEquals(media("v-movie-1-lumen", 1), Files.readAllBytes(file("雨夜追踪-2.mp4").toPath()));
        // Finished sections are named name-n.mp4 and no .hh partial file is left behind.
        assertFalse(file("雨夜追踪-1.hh").exists() || file("雨夜追踪-2.hh").exists());
        List<Integer> types = broadcastTypes();
        assertEquals(1, types.stream().filter(t -> t == 2).count());
        assertTrue(types.toString(), types.indexOf(2) < types.indexOf(9) && types.indexOf(9) < types.indexOf(7)
                && types.indexOf(7) < types.indexOf(8));
        VideoDownloadInfo done = DownloadManager.getFileList().get(0);
        assertEquals(4, done.getState());

        send(1, null);
        assertEquals(1, DownloadManager.getDownloadInfo().size());
        service.onDestroy();
        service = null;
        // A new service reloads the finished video from saved settings, equal to the one added and
        // still in state 4.
        send(1, null);
        assertEquals(info, DownloadManager.getDownloadInfo().get(0));
        assertEquals(4, DownloadManager.getDownloadInfo().get(0).getState());
    }

    @Test
    public void mobileNetworkPausesAndAContinuedTaskResumesItsPartialFileAfterARestart() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        VideoDownloadInfo info = video("v-movie-2-ferry", "春日来信", 1);
        send(2, info);
        // On a mobile network the task pauses in state 2 after writing part of the section to the
        // .hh file.
        waitFor("pause on mobile", () -> DownloadManager.getDownloadInfo().get(0).getState() == 2);
        long partial = file("春日来信.hh").length();
        assertTrue(partial > 0 && partial < PortalMedia.mediaLength("v-movie-2-ferry", 0));
        VideoDownloadInfo other = video("v-movie-1-kestrel", "雨夜追踪", 3);
        send(2, other);
        send(6, other);
        // Type 6 for the second video leaves only the first task in the list.
        assertEquals(1, DownloadManager.getDownloadInfo().size());
        send(3, null); // the service stops itself; the next intent starts a new one
        // Tasks restored by a new service come first, so the newly added one sits behind the saved
        // paused task.
        send(2, other); // the first task of a new service comes after the saved ones
        assertEquals(info, DownloadManager.getDownloadInfo().get(0));
        assertEquals(other, DownloadManager.getDownloadInfo().get(1));
        send(6, other);
        deviceWithCardOnWifi();
        send(1, null);
        assertEquals(1, DownloadManager.getDownloadInfo().size());
        // Back on Wi-Fi, a restarted service keeps the saved task paused until it is continued.
        assertEquals(2, DownloadManager.getDownloadInfo().get(0).getState());
        send(5, info);
        waitFor("resumed", () -> file("春日来信.mp4").exists());
        // The resumed file matches the full section, so the bytes already in the .hh file were
        // kept and added to.
        assertArrayEquals(media("v-movie-2-ferry", 0), Files.readAllBytes(file("春日来信.mp4").toPath()));
        assertTrue(tv.renvalio.portal.PortalServer.requests().toString(), tv.renvalio.portal.PortalServer.requests().stream()
                .filter(r -> r.contains("v-movie-2-ferry/0.mp4")).count() == 3);
    }

    private static long sectionUrlRequests() {
        // Each parse_play_url request asks the portal for a section's URL, so the count shows
        // whether a task is still looking for its next section.
        return tv.renvalio.portal.PortalServer.requests().stream().filter(r -> r.contains("parse_play_url")).count();
    }

    @Test
    public void aPausedTaskStopsAskingForItsNextSectionAndAsksAgainWhenContinued() throws Exception {
        // The task claims two sections but the portal has one, so after the first it keeps asking
        // for the second.
        VideoDownloadInfo info = video("v-movie-2-ferry", "春日来信", 2); // the portal has one section
        send(2, info);
        waitFor("first section", () -> file("春日来信-1.mp4").exists() && sectionUrlRequests() > 0);
        send(4, info);
        AppTestSupport.settle(3500);
        long asked = sectionUrlRequests();
        AppTestSupport.settle(3500);
        // Two equal counts 3.5 seconds apart show the paused task has stopped asking.
        assertEquals(asked, sectionUrlRequests());
        send(5, info);
        waitFor("asked again", () -> sectionUrlRequests() > asked);
        // After the continue, the task asks again and is back in state 1.
        assertEquals(1, DownloadManager.getDownloadInfo().get(0).getState());
    }
}
