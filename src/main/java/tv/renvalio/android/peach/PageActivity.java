/*
 * Shows a web page in a WebView under a title bar, taking the title and URL from the "title" and
 * "pageUrl" intent extras. Links followed inside the page go to PeachUtils.openUrl instead of
 * loading in place, and the WebView is destroyed along with the activity.
 */
package tv.renvalio.android.peach;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import tv.renvalio.android.app.BaseActivity;

public class PageActivity extends BaseActivity {
  private static final String GA_PREFIX = "page";
  private WebView webView;
  private String pageUrl;
  private String title;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.page);
    
    title = (String) getIntent().getSerializableExtra("title");
    pageUrl = (String) getIntent().getSerializableExtra("pageUrl");
    
    webView = (WebView) findViewById(R.id.Main);
    
    ((TextView) findViewById(R.id.Title)).setText(title);
    
    webView.loadUrl(pageUrl);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        PeachUtils.openUrl(PageActivity.this, url);
        // Returning true tells the WebView the navigation is handled, so the current page stays
        // loaded.
        return true;
      }
    });
    
    findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    
    trackPageView(GA_PREFIX);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    webView.destroy();
  }
}
