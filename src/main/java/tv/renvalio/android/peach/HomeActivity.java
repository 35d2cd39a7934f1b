/*
 * Builds the home screen: a list of series loaded page by page, with a rotating banner as the list
 * header and a status button as the footer, plus an optional bottom ad and popup message. Banner
 * items, the popup and the ad come from config API calls started in onCreate. Their results all
 * arrive in onApiCallFinished, which merges each one with a record cached in DataMgr under a fixed
 * name and then calls the matching show method. A static handler drives banner rotation and
 * banner-fetch retries, and each of its messages carries the activity it acts on.
 */
package tv.renvalio.android.peach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.constant.ProjectSpecificConstants;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.peach.api.PeachConfigShowApi;
import tv.renvalio.android.peach.data.ConfigBottomAd;
import tv.renvalio.android.peach.data.ConfigPopupMessage;
import tv.renvalio.android.peach.data.PeachConfigBannerItem;
import tv.renvalio.android.peach.widget.SeriesAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;
import tv.renvalio.peterson.view.HorizontalPager;
import tv.renvalio.peterson.view.HorizontalPagerListener;

public class HomeActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
  private static final String GA_PREFIX = "home";
  /**
   * Wait between a failed banner fetch and its retry, in milliseconds (5 s).
   */
  private static final long RETRY_GET_BANNER_INTERVAL = 5*1000;
  private static final int MAX_RETRY_GET_BANNER_COUNT = 5;
  /**
   * Cached banner items older than this, one hour in milliseconds, make showBannerItems start a
   * new fetch.
   */
  private static final long BANNER_ITEMS_EXPIRE_TIME = 1*60*60*1000;
  /**
   * Delay between automatic banner page turns, in milliseconds.
   */
  private static final int BANNER_INTERVAL = 5*1000;

  /**
   * Message codes for the static handler; msg.obj is always the HomeActivity the message acts on.
   */
  private static final int MSG_NEXT_BANNER = 0;
  private static final int MSG_GET_BANNER = 1;

  /**
   * Cache keys for the bottom ad and popup records, shared by onApiCallFinished, the close button
   * and the show methods.
   */
  private static final String NAME_HOME_BOTTOM_AD = "Home.Bottom.Ad";
  private static final String NAME_HOME_POPUP = "Home.Popup";

  /**
   * Value of the UMENG_CHANNEL manifest metadata; it selects a channel-specific URL from an item's
   * urls map when that map has this key.
   */
  private String channel;
  private PeachConfigBannerItem[] bannerItems;
  private ConfigShowApi<PeachConfigBannerItem[]> bannerItemApi;
  private PeachConfigShowApi<ConfigBottomAd> bottomAdShowApi;
  private PeachConfigShowApi<ConfigPopupMessage> popupMessageShowApi;
  private SeriesAdapter seriesAdapter;
  private HHApiListLoader<Series> seriesLoader;

  private ListView listView;
  private RelativeLayout bottomAdLayout;
  private Button btnCloseBottomAd;
  private Button btnBottom;

  /**
   * Current bottom ad as last read from cache; the close button and the ad click listener both use
   * it.
   */
  ConfigBottomAd bottomAd;

  private HorizontalPager banner;

  private ConfigPopupMessage popupMessage;
  /**
   * Failed banner fetches retried so far; nothing here resets it, so it bounds retries over the
   * activity's whole life.
   */
  private int retryGetBannerCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      ApplicationInfo appi = getPackageManager().getApplicationInfo(
          getPackageName(), PackageManager.GET_META_DATA);
      channel = String.valueOf(appi.metaData.get("UMENG_CHANNEL"));
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // Header and footer are inflated without a parent and get their layout params only when added
    // to the list.
    LayoutInflater inflater = (LayoutInflater) getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View top = inflater.inflate(R.layout.home_banner, null);
    View bottom = inflater.inflate(R.layout.list_btn, null);

    setContentView(R.layout.home);

    UmengUpdateAgent.update(this);
    MobclickAgent.updateOnlineConfig(this);

    listView = (ListView) findViewById(R.id.List);
    btnBottom = (Button) bottom.findViewById(R.id.Btn);
    banner = (HorizontalPager) top.findViewById(R.id.Banner);


    listView.setDivider(null);
    // Header and footer are added before loadSeries sets the adapter, which older ListView
    // versions require.
    listView.addHeaderView(top);
    listView.addFooterView(bottom);

    bottomAdLayout = (RelativeLayout) findViewById(R.id.BottomAd);
    btnCloseBottomAd = (Button) findViewById(R.id.BtnCloseBottomAd);

    findViewById(R.id.BtnSettings).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
        startActivity(intent);
      }
    });

    // Closing hides the ad and saves closed=true, so later fetches with the same ad id skip it;
    // only a new id clears the flag.
    btnCloseBottomAd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bottomAdLayout.setVisibility(View.GONE);
        bottomAdLayout.invalidate();

        if (bottomAd != null) {
          CachedData cachedData = new CachedData();
          bottomAd.setClosed(true);
          cachedData.setData(bottomAd);
          cachedData.save(DataMgr.getInstance(), NAME_HOME_BOTTOM_AD);

          trackEvent(GA_PREFIX, "bottomAd_close_" + bottomAd.getId());
        }
      }
    });


    findViewById(R.id.DownBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          Intent intent = new Intent(HomeActivity.this, DownloadActivity.class);
          startActivity(intent);
      }
    });

    // Banner items use the "feature" config id, which is how onApiCallFinished recognises banner
    // responses.
    bannerItemApi = new ConfigShowApi<PeachConfigBannerItem[]>(
        PeachConfigBannerItem[].class, "feature");
    // Shows cached or placeholder banner pages at once; a fetch starts only if the cache is
    // missing, stale or empty.
    showBannerItems();
    setBannerListeners();

    loadSeries();

    popupMessageShowApi = new PeachConfigShowApi<ConfigPopupMessage>(
        ConfigPopupMessage.class,
        PeachConfigShowApi.CONFIG_ID_POPUP_MESSAGE);
    NetworkMgr.getInstance().startSync(popupMessageShowApi);

    bottomAdShowApi = new PeachConfigShowApi<ConfigBottomAd>(
        ConfigBottomAd.class,
        PeachConfigShowApi.CONFIG_ID_BOTTOM_AD);
    NetworkMgr.getInstance().startSync(bottomAdShowApi);

    // The popup, bottom ad and banner responses all reach this activity through this one listener.
    NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
    
    // setPackage limits the intent to a service in this app's own package.
    Intent intent = new Intent("tv.renvalio.android.peach.korean.download.service").setPackage(getPackageName());
    intent.putExtra("type", 1);
    startService(intent);

    trackPageView(GA_PREFIX);
  }

  /**
   * Fills the adapter from a series search limited to the project tags. The loader must be
   * registered with NetworkMgr to receive its own responses, and init runs before load.
   */
  private void loadSeries() {
    seriesAdapter = new SeriesAdapter(this, GA_PREFIX);
    listView.setAdapter(seriesAdapter);

    SeriesSearchApi api = new SeriesSearchApi("");
    api.setTags(ProjectSpecificConstants.SERIES_TAGS);

    seriesLoader = new HHApiListLoader<Series>(seriesAdapter, listView, api);

    NetworkMgr.getInstance().addOnApiCallFinishedListener(seriesLoader);

    seriesLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
      @Override
      public void onStartLoading() {
        // The footer button serves as a disabled status line: loading text here, then error or
        // end-of-list text in the later callbacks.
        btnBottom.setVisibility(View.VISIBLE);
        btnBottom.setText("正在载入中，请稍候...");
        btnBottom.setEnabled(false);
      }

      @Override
      public void onLoadingSucceeded() {
      }

      @Override
      public void onLoadingFailed() {
        btnBottom.setVisibility(View.VISIBLE);
        // The failure text tells a server problem apart from no network, using NetworkUtils.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext()) == true) {
          btnBottom.setText("服务器开小差了，稍等一会吧...");
        } else {
          btnBottom.setText("您的网络好像不给力哦～");
        }
        btnBottom.setEnabled(false);
      }

      @Override
      public void onLoadingFinished() {
        btnBottom.setVisibility(View.VISIBLE);
        btnBottom.setText("没有更多了...");
        btnBottom.setEnabled(false);
      }
    });

    seriesLoader.init();
    seriesLoader.load();
  }



  /**
   * Unregisters both listeners so API results that finish later do not reach a destroyed activity.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    if (seriesLoader != null) {
      NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesLoader);
    }
    NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    // The banner's queued ticks and retries carry this activity: they end with it.
    handler.removeCallbacksAndMessages(this);
  }

  /**
   * Dispatches on the identity of the API object: the popup API, the bottom ad API, or otherwise
   * any ConfigShowApi with config id "feature", which is treated as banner items. Failed popup and
   * ad responses are ignored.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void onApiCallFinished(ApiCallResponse<?> response) {
    if (response.getApi() == popupMessageShowApi) {
      if (response.isSucceeded() && response.getData() != null) {
        ConfigPopupMessage newPopupMessage = (ConfigPopupMessage) response.getData();
        // The cached record keeps display and hide counters across launches; server fields are
        // copied onto it, and the counters restart at zero only when the message id changes.
        CachedData cachedData = CachedData.readFromDatabase(NAME_HOME_POPUP);
        ConfigPopupMessage message;

        if (cachedData != null) {
          message = (ConfigPopupMessage) cachedData.getData();

          if (!message.getId().equals(newPopupMessage.getId())) {
            message.setId(newPopupMessage.getId());
            message.setDisplayCount(0);
            message.setHideCount(0);
          }

          message.setMaxDisplayCount(newPopupMessage.getMaxDisplayCount());
          message.setMaxHideCount(newPopupMessage.getMaxHideCount());
          message.setMessage(newPopupMessage.getMessage());
          message.setType(newPopupMessage.getType());
          message.setUrl(newPopupMessage.getUrl());
          message.setUrls(newPopupMessage.getUrls());
        } else {
          message = newPopupMessage;
        }

        boolean updateMessage = false;
        boolean showMessage = false;

        // Hides are used up before displays: with maxHideCount 2 and maxDisplayCount 1, the first
        // two successful fetches only count a hide, the third shows the popup, and later ones
        // change nothing.
        if (message.getHideCount() < message.getMaxHideCount()) {
          message.setHideCount(message.getHideCount()+1);
          updateMessage = true;
        } else if (message.getDisplayCount() < message.getMaxDisplayCount()) {
          message.setDisplayCount(message.getDisplayCount()+1);
          updateMessage = true;
          showMessage = true;
        }

        // Saved only when a counter moved; showPopupMessage then reads back the record written
        // here.
        if (updateMessage) {
          if (cachedData == null) {
            cachedData = new CachedData();
          }
          cachedData.setData(message);
          cachedData.save(DataMgr.getInstance(), NAME_HOME_POPUP);
        }

        if (showMessage) {
          showPopupMessage();
        }
      }
    } else if (response.getApi() == bottomAdShowApi) {
      if (response.isSucceeded() && response.getData() != null) {
        ConfigBottomAd newBottomAd = (ConfigBottomAd) response.getData();
        // Same merge as for the popup, except that a new ad id sets the display count to 1 and
        // clears the closed flag.
        CachedData cachedData = CachedData.readFromDatabase(NAME_HOME_BOTTOM_AD);
        ConfigBottomAd bottomAd;

        if (cachedData != null) {
          bottomAd = (ConfigBottomAd) cachedData.getData();

          if (!bottomAd.getId().equals(newBottomAd.getId())) {
            bottomAd.setId(newBottomAd.getId());
            bottomAd.setDisplayCount(1);
            bottomAd.setClosed(false);
          }

          bottomAd.setMessage(newBottomAd.getMessage());
          bottomAd.setMaxDisplayCount(newBottomAd.getMaxDisplayCount());
          bottomAd.setImageUrl(newBottomAd.getImageUrl());
          bottomAd.setUrl(newBottomAd.getUrl());
          bottomAd.setUrls(newBottomAd.getUrls());
        } else {
          bottomAd = newBottomAd;
        }

        // The ad is shown only while it is under its display limit and not closed by the user; the
        // incremented count is saved before showBottomAd rereads it.
        if (bottomAd.getDisplayCount() < bottomAd.getMaxDisplayCount() && !bottomAd.isClosed()) {
          if (cachedData == null) {
            cachedData = new CachedData();
          }

          bottomAd.setDisplayCount(bottomAd.getDisplayCount() + 1);
          cachedData.setData(bottomAd);
          cachedData.save(DataMgr.getInstance(), NAME_HOME_BOTTOM_AD);

          showBottomAd();
        }
      }
    } else {
      if (response.getApi() instanceof ConfigShowApi<?>) {
        ConfigShowApi<?> api = (ConfigShowApi<?>) response.getApi();

        if (api.getConfigId().equals("feature")) {
          if (response.isSucceeded()) {
            // cache
            CachedData cachedData = new CachedData();
            cachedData.setData(response.getData());
            // The timestamp lets showBannerItems judge staleness against BANNER_ITEMS_EXPIRE_TIME.
            cachedData.setUpdatedAt(System.currentTimeMillis());
            cachedData.save(DataMgr.getInstance(), "Home.HomeTab.BannerItems");
            showBannerItems();
          } else {
            // Retries go through the handler at most MAX_RETRY_GET_BANNER_COUNT times,
            // RETRY_GET_BANNER_INTERVAL apart; clearing any queued retry first keeps only one
            // pending.
            if (retryGetBannerCount < MAX_RETRY_GET_BANNER_COUNT) {
              retryGetBannerCount++;
              handler.removeMessages(MSG_GET_BANNER);
              handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_BANNER, this),
                  RETRY_GET_BANNER_INTERVAL);
            }
          }
        }
      }
    }
  }

  /**
   * Keeps the dot indicator in step with both manual swipes and automatic page turns.
   */
  private void setBannerListeners() {
    banner.setListener(new HorizontalPagerListener() {
      @Override
      public void onScreenSwitch(int currentScreen) {
        showListIndicator(currentScreen, banner.getChildCount());

      }
      @Override
      public void onScrollChanged(int l, int t, int oldl, int oldt) {
      }
    });
  }

  /**
   * Loads banner items from cache into bannerItems and rebuilds the pager from them. If the cache
   * is missing, the field keeps whatever it held before. A fetch starts when the cache is missing,
   * older than the expiry time, or holds no items.
   */
  private void showBannerItems() {
    boolean updateNeeded = false;
    CachedData cachedData = CachedData.readFromDatabase("Home.HomeTab.BannerItems");

    if (cachedData != null) {
      bannerItems = (PeachConfigBannerItem[]) cachedData.getData();
      updateNeeded = updateNeeded |
          (cachedData.getUpdatedAt() < System.currentTimeMillis() - BANNER_ITEMS_EXPIRE_TIME);
    } else {
      updateNeeded = true;
    }

    if (bannerItems != null && bannerItems.length != 0) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      int count;

      banner.removeAllViews();

      count = 0;
      // Each item gets its own page, tagged with the item, and a click listener that knows the
      // item's index for tracking.
      for (PeachConfigBannerItem item : bannerItems) {
        View view = inflater.inflate(R.layout.home_banner_item, null);
        banner.addView(view);

        ((TextView) view.findViewById(R.id.Title)).setText(item.getTitle());
        ImageLoader.getInstance().displayImage(item.getImageUrl(), (ImageView) view.findViewById(R.id.Image));

        view.setTag(item);
        view.setOnClickListener(new FeaturedItemListener(count, this));

        count++;
      }
      banner.invalidate();

      showListIndicator(0, bannerItems.length);

      trackEvent(GA_PREFIX, "feature_view_" + String.valueOf(0));
      // Any queued tick for this activity is dropped before a new one is scheduled, so repeated
      // calls do not start parallel rotations.
      handler.removeMessages(MSG_NEXT_BANNER, this);
      handler.sendMessageDelayed(handler.obtainMessage(MSG_NEXT_BANNER, this),
          BANNER_INTERVAL);
    } else {
      // With no items, a single built-in placeholder page is shown and a fetch always starts.
      updateNeeded = true;

      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      banner.removeAllViews();

      View view = inflater.inflate(R.layout.home_banner_item, null);
      banner.addView(view);

      ((TextView) view.findViewById(R.id.Title)).setText("高清海量 看片神器");
      ((ImageView) view.findViewById(R.id.Image)).setImageResource(R.raw.default_home_banner);
    }

    if (updateNeeded) {
      NetworkMgr.getInstance().startSync(bannerItemApi);
    }
  }

  /**
   * Handles a banner page click using the item stored in the view's tag. "series" opens
   * SeriesActivity with a Series that carries only the id; "page" opens the channel-specific URL
   * if the urls map has the channel, otherwise the default URL, and skips an empty one. Every
   * click is tracked with the page index.
   */
  public class FeaturedItemListener implements View.OnClickListener {
    private final int id;
    private final BaseActivity activity;

    public FeaturedItemListener(int id, BaseActivity activity) {
      this.id = id;
      this.activity = activity;
    }

    @Override
    public void onClick(View view) {
      PeachConfigBannerItem item = (PeachConfigBannerItem) view.getTag();

      if ("series".equals(item.getType())) {
        Series series = new Series();
        series.setId(item.getId());

        Intent intent = new Intent(activity, SeriesActivity.class);
        intent.putExtra("series", series);
        activity.startActivity(intent);
      } else if ("page".equals(item.getType())) {
        String url;

        if (channel != null && item.getUrls().containsKey(channel)) {
          url = item.getUrls().get(channel);
        } else {
          url = item.getUrl();
        }

        if (url.length() > 0) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
      }

      activity.trackEvent(GA_PREFIX, "feature_click_" + String.valueOf(id));
    }
  }

  /**
   * Static handler, so queued messages reach the activity only through msg.obj; messages whose obj
   * is not a HomeActivity are ignored.
   */
  private static final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.obj instanceof HomeActivity) {
        HomeActivity activity = (HomeActivity) msg.obj;

        switch (msg.what) {
          case MSG_NEXT_BANNER: {
            if (activity.banner != null && activity.banner.getChildCount() > 0) {
              // Wraps to the first page: with 3 pages and screen 2 showing, (2 + 1) % 3 = 0.
              int nextBannerId = (activity.banner.getCurrentScreen() + 1) % activity.banner.getChildCount();

              activity.trackEvent(GA_PREFIX, "feature_view_" + String.valueOf(nextBannerId));
              activity.banner.setCurrentScreen(nextBannerId, true);
              // Reschedules only when no tick is queued, so a single chain turns the page every
              // BANNER_INTERVAL.
              if (!HomeActivity.handler.hasMessages(MSG_NEXT_BANNER)) {
                HomeActivity.handler.sendMessageDelayed(HomeActivity.handler.obtainMessage(MSG_NEXT_BANNER, activity),
                    BANNER_INTERVAL);
              }
            }
            break;
          }
          case MSG_GET_BANNER: {
            NetworkMgr.getInstance().startSync(activity.bannerItemApi);
            break;
          }
        }
      }
    }
  };

  /**
   * Rereads the ad from cache into the bottomAd field and loads its image. The ad layout becomes
   * visible only after the image has loaded, so a failed image leaves it hidden. Clicks open the
   * channel-specific or default URL and are tracked; with no ad, the layout is hidden.
   */
  private void showBottomAd() {
    CachedData cachedData = CachedData.readFromDatabase(NAME_HOME_BOTTOM_AD);

    if (cachedData != null) {
      bottomAd = (ConfigBottomAd) cachedData.getData();
    }

    if (bottomAd != null) {
      ImageView imageView = (ImageView) findViewById(R.id.BottomAdImage);

      ImageLoader.getInstance().displayImage(bottomAd.getImageUrl(), imageView,
          new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          HomeActivity.this.bottomAdLayout.setVisibility(View.VISIBLE);
          HomeActivity.this.bottomAdLayout.invalidate();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
      });
      
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String url;

          if (channel != null && bottomAd.getUrls().containsKey(channel)) {
            url = bottomAd.getUrls().get(channel);
          } else {
            url = bottomAd.getUrl();
          }

          if (url.length() > 0) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          }

          HomeActivity.this.trackEvent(GA_PREFIX, "bottomAd_click_" + bottomAd.getId());
        }
      }); 
      
      trackEvent(GA_PREFIX, "bottomAd_show_" + bottomAd.getId());
    } else {
      bottomAdLayout.setVisibility(View.GONE);
      bottomAdLayout.invalidate();
    }
  }

  /**
   * Renders one dot per page, separated by spaces, with the current one wrapped in a white font
   * tag and shown through Html.fromHtml; current 1 of total 3 gives a plain dot, a white dot, then
   * a plain dot.
   */
  private void showListIndicator(int current, int total) {
    StringBuilder builder = new StringBuilder();

    for (int i = 0; i < total; i++) {
      if (builder.length() > 0) {
        builder.append(' ');
      }

      if (current == i) {
        builder.append("<font color='#FFFFFF'>●</font>");
      } else {
        builder.append("●");
      }
    }

    ((TextView) findViewById(R.id.BannerIndicator)).setText(Html.fromHtml(builder.toString()));
  }

  /**
   * Rereads the popup record from cache and shows it in a dialog with view and cancel buttons. The
   * view button opens a URL only for type "page", taking the channel's entry from urls when
   * present. Both buttons dismiss the dialog and log an event with the message id.
   */
  private void showPopupMessage() {
    CachedData cachedData = CachedData.readFromDatabase(NAME_HOME_POPUP);

    if (cachedData != null) {
      popupMessage = (ConfigPopupMessage) cachedData.getData();
    }

    if (popupMessage != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("提示")
             .setMessage(popupMessage.getMessage())
             .setPositiveButton("查看", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                 if ("page".equals(popupMessage.getType())) {
                   String url;

                   if (channel != null && popupMessage.getUrls().containsKey(channel)) {
                     url = popupMessage.getUrls().get(channel);
                   } else {
                     url = popupMessage.getUrl();
                   }

                   if (url.length() > 0) {
                     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                   }
                 }

                 dialog.dismiss();
               
                  trackEvent(GA_PREFIX, "popupMessage_positive_" + popupMessage.getId());
               }
             })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                trackEvent(GA_PREFIX, "popupMessage_negative_" + popupMessage.getId());
              }
            });
      builder.show();
      trackEvent(GA_PREFIX, "popupMessage_show_" + popupMessage.getId());
    }
  }
}
