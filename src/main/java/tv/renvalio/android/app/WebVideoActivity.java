/*
 * Opens a video page in a WebView and hands playback to VideoPlayerActivity when a playable url
 * turns up. onCreate reads the intent extras. With a videoId it asks the server, through
 * NetworkMgr, for a parse result. onApiCallFinished schedules a player launch if that result has a
 * url, stores the parse script and loads the page. After every page load the script is injected,
 * and it can report a url back through AndroidUtils.setResult, which also starts the player and
 * finishes this activity.
 */
package tv.renvalio.android.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.renvalio.android.R;
import tv.renvalio.android.api.VideoParseJavascriptApi;
import tv.renvalio.android.data.Quality;
import tv.renvalio.android.data.VideoParseJavascript;
import tv.renvalio.android.data.VideoPlayUrl;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Loads a web video page in a WebView. If the server returns a playable url,
 * or the injected parse script reports one, the video player is started instead.
 */
public class WebVideoActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
    
    /**
     * Joined with the page's domain in onCreate, e.g. "play/site.com".
     */
    private static final String GA_PREFIX = "play";

    private WebView webView;
    /**
     * Script from the server, injected after each page load; it stays null without a videoId or
     * when the server call fails, and then nothing is injected.
     */
    private String parseScript;

    /**
     * Kept so onApiCallFinished can pick out its own response by identity, since the listener
     * receives every call NetworkMgr finishes.
     */
    private VideoParseJavascriptApi videoParseJavascriptApi;

    private String videoId;
    private String videoPageUrl;
    /**
     * Url as received in the intent; videoPageUrl may be replaced by the server's value, but the
     * label and the player extras always use this one.
     */
    private String originalVideoPageUrl;
    private String seriesName;
    private String seriesId;
    private int selectedNum = -1;
    private int pageType;

    /**
     * Set in onCreate and passed to the player as epoch milliseconds in a string.
     */
    private Date startLoadingVideoTime;

    /**
     * Returns the domain part of the given url, e.g. "site.com", or "" when it has none of the
     * listed endings.
     */
    public String getDomainName(String url) {

        String pattern = "(?<=http://|\\.)[^.]*?\\.(com|cn|net|org|biz|info|cc|tv)";

        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(url);
        return m.find() ? m.group() : "";
    }

    @Override
    public void onApiCallFinished(
            ApiCallResponse<?> response) {
        if (response.getApi() == videoParseJavascriptApi
                && response.isSucceeded() && response.getData() != null) {
            final VideoParseJavascript vpj = (VideoParseJavascript) response
                    .getData();
            // A reply for a different video id is ignored.
            if (vpj.getVideoId().equals(videoId)) {
                // If server returns playable video urls, lets show up the player.
                if (vpj.getVideoUrl() != null 
                        && !vpj.getVideoUrl().equals("")) {
                    final String playUrl = vpj.getVideoUrl();
                    final int playCount;
                    if (vpj.getSectionCount() != null) {
                        playCount = vpj.getSectionCount();
                    } else {
                        playCount = 0;
                    }
                    final List<Quality> qualities = vpj.getQualities();
                    final Integer defaultQuality = vpj.getDefaultQuality();
                    
                    // The launch runs 1500 ms later on the UI thread through the WebView's
                    // handler. The page still loads below in the meantime, and this activity
                    // finishes once the player starts.
                    webView.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            Intent intent = new Intent(WebVideoActivity.this, VideoPlayerActivity.class);
                            intent.putExtra("videoId", videoId);

                            if(qualities != null)
                            {
                                // The cast selects the Serializable overload of putExtra, so the
                                // list's runtime class must be serializable.
                                intent.putExtra("quality", (Serializable)qualities);
                            }
                            
                            if(defaultQuality != null)
                            {
                                intent.putExtra("default_quality", defaultQuality);
                            }
                            
                            intent.putExtra("videoPageUrl", originalVideoPageUrl);
                            intent.putExtra("seriesName", seriesName);
                            intent.putExtra("seriesId", seriesId);
                            intent.putExtra("type", pageType);
                            intent.putExtra("section", selectedNum);
                            intent.putExtra("videoPlayUrl", playUrl);
                            intent.putExtra("sectionCount", playCount);
                            intent.putExtra("startLoadingVideoTime", String.valueOf(startLoadingVideoTime.getTime()));
                            WebVideoActivity.this.startActivity(intent);
                            Toast.makeText(WebVideoActivity.this, 
                                    "检测到网页视频，正在启动播放器...", Toast.LENGTH_LONG)
                                    .show();
                            WebVideoActivity.this.finish();
                        }
                    }, 1500L);
                }

                // The server may point loading at another page url; an empty value keeps the
                // intent's url.
                if(!TextUtils.isEmpty(vpj.getVideoPageUrl()))
                {
                    videoPageUrl = vpj.getVideoPageUrl();
                }
                
                // Start to render WebView.
                parseScript = vpj.getScript();
                // parseScript is assigned first so that onPageFinished can inject it into this
                // load; the page loads even when a player launch was scheduled above.
                showWebView();
            }
        } else if (response.getApi() == videoParseJavascriptApi) {
            // Without the parse script the page is still shown.
            showWebView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_video);
        seriesId = (String) getIntent().getSerializableExtra("seriesId");
        // type is optional, and pageType stays 0 without it; the other extras are read
        // unconditionally.
        if (getIntent().getSerializableExtra("type") !=null)
        {
            pageType = (Integer)getIntent().getSerializableExtra("type");
        }
        
        seriesName = (String) getIntent().getSerializableExtra("seriesName");
        videoId = (String) getIntent().getSerializableExtra("videoId");
        videoPageUrl = (String) getIntent().getSerializableExtra("videoPageUrl");
        selectedNum = (Integer) getIntent().getSerializableExtra("section");
        originalVideoPageUrl = videoPageUrl;
        webView = (WebView) findViewById(R.id.Web);
        
        startLoadingVideoTime = new Date();
        // Without a page url the activity finishes and returns, so no request starts and no
        // listener is registered.
        if(TextUtils.isEmpty(videoPageUrl))
        {
            Toast.makeText(WebVideoActivity.this, 
                    "无法加载视频地址...", Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        }
        
        ((TextView)findViewById(R.id.Url)).setText(originalVideoPageUrl);
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With no videoId the server is not asked, and the page loads without a parse script.
        if(TextUtils.isEmpty(videoId))
        {
            // No videoId for this video, so just show the page in the WebView.
            showWebView();
        }else {
            final String[] videoIds = {videoId};
            videoParseJavascriptApi = new VideoParseJavascriptApi(videoIds);
            // Registered before the call starts so that its result reaches onApiCallFinished;
            // onDestroy removes it.
            NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
            NetworkMgr.getInstance().startSync(videoParseJavascriptApi);
        }
        // When getDomainName finds no match, the tracked path is just "play/".
        String source = getDomainName(originalVideoPageUrl);
        trackPageView(GA_PREFIX +"/"+source);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ViewGroup)webView.getParent()).removeAllViews();
        // Destroyed only after being detached from its parent, whose removeAllViews clears every
        // child. The listener is then removed so NetworkMgr no longer calls into this finished
        // activity.
        webView.destroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called from onCreate when there is no videoId, otherwise from onApiCallFinished; it loads
     * the current videoPageUrl, which may be the server's replacement.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void showWebView() {
        webView.loadUrl(videoPageUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        // From API 8 (FROYO) plugins are turned on through PluginState; older versions only have
        // setPluginsEnabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        } else {
            webView.getSettings().setPluginsEnabled(true);
        }
        String databasePath = this.getApplication().getDir("database", Context.MODE_PRIVATE)
                .getPath();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings()
                .setUserAgentString(
                        "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        // Exposes JavaScriptHandler to page scripts as AndroidUtils, so the injected script can
        // call AndroidUtils.setResult with a JSON string.
        webView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, including pages reached through links, so the
                // script is injected again each time through a javascript: url.
                if (!TextUtils.isEmpty(parseScript)) {
                    view.loadUrl("javascript:" + parseScript ); 
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the video page's own host loads here, where pages can reach AndroidUtils.
                String host = Uri.parse(url).getHost();
                if (host != null && host.equals(Uri.parse(videoPageUrl).getHost())) {
                    view.loadUrl(url);
                }
                return true;
            }

        });
    }

    /**
     * Receives the injected script's result; page JavaScript calls setResult on a WebView
     * background thread, not on the UI thread.
     */
    public class JavaScriptHandler {

        /**
         * Set once a player is launched so that later results from the page are ignored; it guards
         * only this handler, not the launch scheduled in onApiCallFinished.
         */
        private boolean videoPlayerStarted = false;

        @JavascriptInterface
        public void setResult(String result) {
            if(videoPlayerStarted)
            {
                return;
            }
            try {
                // A result whose url is null launches nothing and leaves the page open.
                VideoPlayUrl videoPlayUrl = DeserializerUtils.DEFAULT_OBJECT_MAPPER
                        .readValue(result, VideoPlayUrl.class);
                if (videoPlayUrl.getUrl() != null) {
                    Intent intent = new Intent(WebVideoActivity.this,
                            VideoPlayerActivity.class);
                    intent.putExtra("videoId", videoId);
                    intent.putExtra("videoPageUrl", originalVideoPageUrl);
                    intent.putExtra("seriesName", seriesName);
                    intent.putExtra("seriesId", seriesId);
                    intent.putExtra("type", pageType);
                    intent.putExtra("section", selectedNum);
                    intent.putExtra("videoPlayUrl", videoPlayUrl.getUrl());
                    
                    
                    intent.putExtra("sectionCount", videoPlayUrl.getSectionCount());
                    intent.putExtra("startLoadingVideoTime", String.valueOf(startLoadingVideoTime.getTime()));
                    
                    
                    // The title comes from the result, otherwise from the page, and is left out
                    // when both are null.
                    if (videoPlayUrl.getTitle() != null) {
                        intent.putExtra("title", videoPlayUrl.getTitle());
                    } else if(webView.getTitle() != null){
                        intent.putExtra("title", webView.getTitle());
                    }

                    WebVideoActivity.this.startActivity(intent);
                    videoPlayerStarted = true;
                    Toast.makeText(WebVideoActivity.this, 
                            "检测到网页视频，正在启动播放器...", Toast.LENGTH_LONG)
                            .show();
                    WebVideoActivity.this.finish();
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
