/*
 * Pins the rules the download code depends on: how VideoDownloadInfo builds titles, sizes,
 * percentages and equality, and how DownloadTask treats an unknown length. It also checks how many
 * downloads the service runs at once and the order of its list, and the order in which a finished
 * video's section files are played. The service tests build a fresh process with the portal, a
 * storage card and Wi-Fi. They seed DataMgr settings and start the service with requestDownload
 * and serve from DownloadTestSupport, then add videos built by DownloadServiceTest.video.
 */
package tv.renvalio.android.peach.download;

import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.peach.DownloadActivity;
import tv.renvalio.android.peach.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.waitFor;
import static tv.renvalio.android.peach.DownloadTestSupport.*;
import static tv.renvalio.android.peach.download.DownloadServiceTest.video;

/** The rules the download jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void videoDownloadInfoTitlePercentSectionSizesAndEquality() {
        VideoDownloadInfo tv = video("a", "星光旅馆", 3);
        tv.setType(VideoDownloadInfo.TV);
        tv.setNumber(3);
        // A TV episode's title joins the series name and its number; a variety set's title is the
        // show name, a space and the set name; a movie's title is the series name alone.
        assertEquals("星光旅馆第3集", tv.getTitle());
        VideoDownloadInfo variety = video("b", "歌王之夜", 1);
        variety.setType(VideoDownloadInfo.VARIETY);
        variety.setVarietyName("第4场");
        assertEquals("歌王之夜 第4场", variety.getTitle());
        assertEquals("春日来信", video("c", "春日来信", 1).getTitle());

        tv.setTotalSize(100);
        tv.moveForward();
        tv.setTotalSize(80);
        // The section count is 3: 260 is the 100 of the finished section plus 80 for each of the
        // two sections left, taking the current section's size for the rest.
        assertEquals(260, tv.getTotalSize());
        tv.setDownloadSize(30);
        // The 130 is the finished 100 plus 30 of the current section, and 130 of 260 gives 50
        // percent.
        assertEquals(130, tv.getDownloadSize());
        assertEquals(50, tv.getDownloadPercent());
        // A video with no sizes set reports 0 percent rather than failing on a zero total.
        assertEquals(0, video("d", "x", 1).getDownloadPercent());

        VideoDownloadInfo sameEpisode = video("other", "星光旅馆", 1);
        sameEpisode.setNumber(3);
        // Equality holds on the same series name and episode number whatever the id, and on the
        // same id whatever the name; a same-named video with another number differs.
        assertEquals(tv, sameEpisode);
        assertEquals(tv, video("a", "另一个", 1));
        assertFalse(tv.equals(video("e", "星光旅馆", 1)));
        // The variety screen numbers every set 0: another set of the same show is another task.
        VideoDownloadInfo otherSet = video("f", "歌王之夜", 1);
        otherSet.setType(VideoDownloadInfo.VARIETY);
        assertFalse(variety.equals(otherSet));
    }

    @Test
    public void aLengthThatTheServerLeftUnknownIsNoError() {
        List<String> errors = new ArrayList<>();
        // A dynamic proxy stands in for the listener and records only errorATask messages,
        // returning null for every other call.
        VideoTask.ATaskListener listener = (VideoTask.ATaskListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VideoTask.ATaskListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("errorATask")) {
                        errors.add((String) args[0]);
                    }
                    return null;
                });
        new DownloadTask(app(), "http://media.video-portal.example/x.mp4", app().getCacheDir().getPath(), "x", listener)
                .onProgressUpdate(0, -1);
        assertTrue(errors.isEmpty());
    }

    private static int[] states() {
        List<VideoDownloadInfo> all = DownloadManager.getDownloadInfo();
        int[] states = new int[all.size()];
        for (int i = 0; i < states.length; i++) {
            // The states come back in the manager's list order, which is what the test compares.
            states[i] = all.get(i).getState();
        }
        return states;
    }

    @Test
    public void atMostThreeDownloadAtOnceAndTheListGoesDownloadingPausedQueuedFinished() throws Exception {
        AppTestSupport.freshProcessWithPortal();
        deviceWithCardOnWifi();
        DataMgr.init(app());
        VideoDownloadInfo paused = video("series-tv-2-lumen-1", "星光旅馆2", 2);
        // A saved task in state 2 goes into Download.Info and a finished one in state 4 goes into
        // Download.File, so the service picks both up when it starts.
        paused.setState(2);
        DataMgr.getInstance().updateSetting(new Setting("Download.Info", new ArrayList<>(Arrays.asList(paused))));
        VideoDownloadInfo done = video("done", "已完成", 1);
        done.setState(4);
        DataMgr.getInstance().updateSetting(new Setting("Download.File", new ArrayList<>(Arrays.asList(done))));
        requestDownload(1, null);
        DownloadService service = serve(null);
        // Each claims one section more than the portal has, so it keeps downloading (waiting for it).
        for (String id : new String[] {"v-movie-1-lumen", "v-movie-2-ferry", "v-movie-1-kestrel", "series-tv-1-lumen-1"}) {
            // The kestrel video claims 4 sections, the ferry one 2 and the others 3.
            requestDownload(2, video(id, id, id.contains("kestrel") ? 4 : id.contains("ferry") ? 2 : 3));
        }
        serve(service);
        // The three first added download (1), the saved task stays paused (2), the fourth waits
        // (3) and the finished one is last (4).
        waitFor("three downloading", () -> Arrays.equals(new int[] {1, 1, 1, 2, 3, 4}, states()));
        AppTestSupport.settle(3500);
        // The list is checked again after 3.5 seconds to show the queued task does not start while
        // three are still running.
        assertArrayEquals(new int[] {1, 1, 1, 2, 3, 4}, states());
    }

    private static String uri(String dir, String name) {
        // Uri.fromFile gives the file: form the player intent carries, so expected and actual
        // strings compare exactly.
        return Uri.fromFile(new File(dir, name)).toString();
    }

    @Test
    public void aFinishedVideoPlaysItsSectionFilesInNumberOrder() throws Exception {
        AppTestSupport.freshProcessWithPortal();
        deviceWithCardOnWifi();
        DataMgr.init(app());
        VideoDownloadInfo done = video("v", "剧", 3);
        done.setState(4);
        DataMgr.getInstance().updateSetting(new Setting("Download.File", new ArrayList<>(Arrays.asList(done))));
        requestDownload(1, null);
        serve(null);
        String dir = StorageUtils.getPath(app());
        // The names are created out of order, including a partial .hh file, to show that the .hh
        // file is skipped and that the order is by number.
        for (String name : new String[] {"剧-2.mp4", "剧-10.mp4", "剧-1.mp4", "剧-3.hh"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.List);
        AppTestSupport.idle(10);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Sections play as 1, 2, 10: by number, not by text, where "10" would sort before "2".
        assertArrayEquals(new String[] {uri(dir, "剧-1.mp4"), uri(dir, "剧-2.mp4"), uri(dir, "剧-10.mp4")}, shadowOf(screen).getNextStartedActivity().getStringArrayExtra("videoPlayUris"));
    }
}
