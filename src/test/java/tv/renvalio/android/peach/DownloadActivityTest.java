/*
 * Runs one download through its life on the DownloadActivity screen. The task is added while only
 * a mobile network is up, so the service holds it paused. Once Wi-Fi is back, a tap on the
 * screen's row resumes it; a later tap plays the finished file, and in edit mode a tap deletes it.
 * The DownloadService returned by the first serve call is passed back to later serve calls, so the
 * same instance carries out each step of work.
 */
package tv.renvalio.android.peach;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.peach.download.DownloadManager;
import tv.renvalio.android.peach.download.DownloadService;
import tv.renvalio.portal.PortalMedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.waitFor;
import static tv.renvalio.android.peach.DownloadTestSupport.*;
import static tv.renvalio.android.peach.download.DownloadServiceTest.video;

/** The download manager screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessWithPortal();
        // Every test starts with a card and Wi-Fi; the test switches the network to mobile before
        // adding the task.
        deviceWithCardOnWifi();
        DataMgr.init(app());
    }

    static String rowText(ListView list, int id) {
        // Reads a text view from the first row only, the one row this screen holds in the test.
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    static void tapRow(ListView list) {
        // Idles before and after the click so the list has laid out its row and the click's work
        // has run before the row is read back.
        AppTestSupport.idle(10);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppTestSupport.idle(10);
    }

    @Test
    public void pausedDownloadResumesByTapThenPlaysAndIsDeletedInEditMode() throws Exception {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        VideoDownloadInfo info = video("v-movie-2-ferry", "春日来信", 1);
        // type 2 with a VideoDownloadInfo adds a task, the same form that DownloadAddTest checks.
        app().startService(new Intent("tv.renvalio.android.peach.korean.download.service")
                .setPackage(app().getPackageName()).putExtra("type", 2).putExtra("videoDownloadInfo", info));
        DownloadService service = serve(null);
        // The wait's label and the row text below show state 2 as paused.
        waitFor("paused on mobile", () -> DownloadManager.getDownloadInfo().get(0).getState() == 2);
        // Wi-Fi is restored before the screen opens, so the resume by tap happens on Wi-Fi.
        deviceWithCardOnWifi();

        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(app(), DownloadActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.List);
        AppTestSupport.idle(10);
        assertEquals("春日来信", rowText(list, R.id.list_title));
        assertTrue(rowText(list, R.id.list_info).startsWith("任务暂停"));
        tapRow(list);
        assertTrue(rowText(list, R.id.list_info).startsWith("正在下载"));
        serve(service);
        waitFor("finished", () -> rowText(list, R.id.list_info).equals("完成下载"));
        File mp4 = new File(StorageUtils.getPath(app()), "春日来信.mp4");
        // The storage line reports the finished file's size, formatted with StorageUtils.size from
        // the portal's length for section 0.
        String size = StorageUtils.size(PortalMedia.mediaLength("v-movie-2-ferry", 0), "");
        assertTrue(((TextView) screen.findViewById(R.id.memory_info_text)).getText().toString().contains("本地视频 " + size));

        // Another download whose title starts with this one's is neither played nor deleted.
        File other = new File(StorageUtils.getPath(app()), "春日来信之歌.mp4");
        // A file whose name only starts with this title must not match: playback lists exactly the
        // one file, and deletion leaves this file in place.
        assertTrue(other.createNewFile());
        tapRow(list);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertArrayEquals(new String[] {Uri.fromFile(mp4).toString()}, play.getStringArrayExtra("videoPlayUris"));

        // In edit mode a tap asks for confirmation and then removes both the file and the row.
        screen.findViewById(R.id.EditBtn).performClick();
        tapRow(list);
        confirm("确定删除本地缓存？");
        assertFalse(mp4.exists());
        assertTrue(other.exists());
        assertEquals(0, list.getAdapter().getCount());
        serve(service);
        // After the service runs again, the manager holds no tasks.
        assertTrue(DownloadManager.getDownloadInfo().isEmpty());
    }
}
