/*
 * Base for the app's screens. The first onCreate in a process sets up the network, data and
 * image-loading singletons, and every instance starts its own analytics session. Subclasses call
 * the track methods, which prefix page paths with the AppVersion string resource before sending
 * them to the Google Analytics tracker. onPause and onResume forward the lifecycle to
 * MobclickAgent. Because tracker is assigned in onCreate, the track methods work only after
 * super.onCreate has run.
 */
package tv.renvalio.android.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Map;

import tv.renvalio.android.R;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.peterson.network.NetworkMgr;

public abstract class BaseActivity extends Activity {

    private static String TAG = BaseActivity.class.getName();

    /**
     * Static, so the setup runs once per process no matter how many activities are created; it is
     * set before the init calls, so an init that throws is not run again.
     */
    private static boolean managersInitialized = false;
    private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init some managers.
        if (!managersInitialized) {
            managersInitialized = true;

            NetworkMgr.init(getApplicationContext());
            DataMgr.init(getApplicationContext());
            
            File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "image/");
            ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory()
                    .cacheOnDisc()
                    .build();
            // Image loading uses at most 2 worker threads at minimum priority and FIFO task order.
            // The memory cache is capped at 2 * 1024 * 1024 bytes = 2 MiB, and the disc cache
            // under image/ holds at most 512 files. Disc copies are JPEG at quality 75, at most
            // 480x800.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
                    .memoryCacheExtraOptions(480, 800)
                    .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75)
                    .threadPoolSize(2)
                    .threadPriority(Thread.MIN_PRIORITY)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // You can pass your own memory cache implementation
                    .discCache(new FileCountLimitedDiscCache(cacheDir,512))
                    .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .imageDownloader(new BaseImageDownloader(getApplicationContext(), 10 * 1000, 30 * 1000)) // connectTimeout (10 s), readTimeout (30 s)
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .defaultDisplayImageOptions(options)
                    .build(); 
            imageLoader.init(config);
        }

        // Init UMeng report.
        MobclickAgent.onError(this);

        // Init GA.
        tracker = GoogleAnalyticsTracker.getInstance();
        // A new session starts each time any activity is created, and this instance keeps the
        // singleton tracker for its track methods.
        tracker.startNewSession("UA-00000000-0", 5,
                this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void trackError(String error) {
        // Sends the error as a page view, e.g. error "timeout" becomes
        // "<AppVersion>/error/timeout".
        tracker.trackPageView(new StringBuilder(getString(R.string.AppVersion))
                .append("/error/").append(error).toString());
    }

    public void trackEvent(String action, String label) {
        // For action "share" and label "menu" the page is "<AppVersion>/click/share_menu"; clicks
        // are sent as page views, not as analytics events.
        String page = getString(R.string.AppVersion) + "/click/" + action + "_" + label;
        Log.d(TAG, "Tracking event: " + page);
        tracker.trackPageView(page);
    }

    public void trackLewaEvent(String id) {
        // The three overloads pass the id to LewaAnalytics with the application context, either
        // alone, with an attribute map or with a label.
        LewaAnalytics.onEvent(getApplicationContext(), id);
    }

    public void trackLewaEvent(String id, Map<String, String> attributes) {
        LewaAnalytics.onEvent(getApplicationContext(), id, attributes);
    }

    public void trackLewaEvent(String id, String label) {
        LewaAnalytics.onEvent(getApplicationContext(), id, label);
    }

    public void trackPageView(String url) {
        // Prefixes the AppVersion string and a slash, e.g. "play/site.com" becomes
        // "<AppVersion>/play/site.com".
        url = new StringBuilder(getString(R.string.AppVersion)).append("/")
                .append(url).toString();
        Log.d(TAG, "Tracking page view: " + url);
        tracker.trackPageView(url);
    }
}
