/*
 * Simulates the host side of a download for Robolectric tests: device storage and network, the
 * start intent a screen sends to the download service, the dialogs a user confirms, and the result
 * a page's parse script hands back. A test usually prepares the device, calls requestDownload,
 * then calls serve to deliver the queued start intents to a DownloadService. runPageScript and
 * report feed a WebView's registered AndroidUtils interface the way the script would, and confirm
 * clicks through prompts. serve returns the live service, or null once it has stopped itself, so
 * callers pass that value back in to keep one service across several rounds.
 */
package tv.renvalio.android.peach;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.peach.download.DownloadService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the download tests: what the device, a page's script and Android do. */
public final class DownloadTestSupport {

    private DownloadTestSupport() {
    }

    /** A mounted card with room, on Wi-Fi (Robolectric starts with a removed card on mobile). */
    public static void deviceWithCardOnWifi() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes block count, free blocks and available blocks for the external
        // storage path, so free-space queries on the card report room instead of an unknown path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        AppTestSupport.onWifi();
    }

    /** What a screen asks of the download service: the intent it starts the service with. */
    public static void requestDownload(int type, VideoDownloadInfo info) {
        // The action and package here must match what serve asserts for every queued intent; the
        // extras carry the download type and the info the service reads.
        app().startService(new Intent("tv.renvalio.android.peach.korean.download.service")
                .setPackage(app().getPackageName()).putExtra("type", type).putExtra("videoDownloadInfo", info));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clicks the positive button of the shown dialog whose message holds the text. */
    public static void confirm(String message) {
        // Lets queued work run so the dialog exists before the latest one is read; the failure
        // message shows both the showing flag and the text, to tell which condition failed.
        AppTestSupport.idle(10);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing() + " " + shadowOf(dialog).getMessage(),
                dialog.isShowing() && shadowOf(dialog).getMessage().toString().contains(message));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles again so whatever the click schedules has run before the caller goes on.
        AppTestSupport.idle(10);
    }

    /** What the parse script does in the loaded page: reports its video through AndroidUtils. */
    public static void runPageScript(WebView web) throws Exception {
        ShadowWebView shadow = shadowOf(web);
        String page;
        // Reads the page again from the URL the WebView last loaded, so that URL must be fetchable
        // from the test process.
        try (InputStream in = new URL(shadow.getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The src attribute must come directly before data-section-count; escaped ampersands are
        // undone so the URL matches its raw query, e.g. src="a?x=1&amp;y=2" data-section-count="3"
        // reports {"url":"a?x=1&y=2","section":0,"sectionCount":3}.
        Matcher m = Pattern.compile("src=\"([^\"]*)\" data-section-count=\"(\\d+)\"").matcher(page);
        assertTrue(page, m.find());
        report(web, "{\"url\":\"" + m.group(1).replace("&amp;", "&") + "\",\"section\":0,\"sectionCount\":" + m.group(2) + "}");
    }

    /** The page's script hands its result to AndroidUtils. */
    public static void report(WebView web, String result) throws Exception {
        // The interface object is looked up by its registered name and called by reflection, since
        // its class is not referenced here; setResult runs on the test thread.
        Object handler = shadowOf(web).getJavascriptInterface("AndroidUtils");
        handler.getClass().getMethod("setResult", String.class).invoke(handler, result);
    }

    /**
     * Starts the service as Android would for each start intent the app asked for, and ends it
     * once it stops itself.
     */
    public static DownloadService serve(DownloadService service) {
        Intent intent;
        // Drains every start intent queued on the application, in order, until none is left.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            assertTrue(intent.getAction().equals("tv.renvalio.android.peach.korean.download.service")
                    && app().getPackageName().equals(intent.getPackage()));
            if (service == null) {
                // A service is built and created only when none is alive, so a running one gets
                // later intents without a fresh onCreate.
                service = Robolectric.buildService(DownloadService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
            // A service that called stopSelf is destroyed as Android would, and the next intent
            // builds a new instance.
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                service = null;
            }
        }
        return service;
    }
}
