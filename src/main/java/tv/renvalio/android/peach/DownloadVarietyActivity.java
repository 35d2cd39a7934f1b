/*
 * Lets the user pick episode sets of a variety series and queues each picked set for download, one
 * set after another. showVideos draws tabbed groups built by getVideoGroups and records picks in
 * videoDatas. Confirming starts a chain: onApiCallFinished first gets a download URL for the set
 * at pointer, then a parse script for that URL's video, and then loads the video page in the
 * WebView. The injected script calls JavaScriptHandler.setResult, which sends a VideoDownloadInfo
 * to the download service, advances pointer and starts the next set. Results reach the UI thread
 * through handler, which ends the batch with a toast and a redrawn list.
 */
package tv.renvalio.android.peach;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.renvalio.android.api.DownloadUrlApi;
import tv.renvalio.android.api.VideoParseJavascriptApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.data.VideoParseJavascript;
import tv.renvalio.android.data.VideoPlayUrl;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.peach.download.DownloadManager;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.Pair;
import tv.renvalio.peterson.network.NetworkMgr;

public class DownloadVarietyActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {

	/**
	 * Page name passed to trackPageView in onCreate.
	 */
	private static final String GA_PREFIX = "downVarietyActivity";
	/**
	 * Message codes for handler. Both end the current batch and differ only in the toast shown.
	 */
	private static final int TASK_ADD_SUCCEEDED = 1;
	private static final int TASK_ADD_FAILED = 2;

	/**
	 * Kept so onApiCallFinished can tell, by reference, which request a shared NetworkMgr reply
	 * answers. Each new request replaces the field, so replies to other APIs fall through both
	 * branches.
	 */
	private DownloadUrlApi urlApi;
	private VideoParseJavascriptApi videoParseJavascriptApi;

	/**
	 * Last accepted parse-script response. Its page URL is also stored in the download info as the
	 * web URL.
	 */
	private VideoParseJavascript script;

	private Series series;

	private WebView webView;

	private TextView btnSelect;
	/**
	 * Script text injected into every page the WebView finishes loading, as long as it is
	 * non-empty.
	 */
	private String parseScript;
	/**
	 * Index into the list from getVideoGroups, where 0 is always the hot group. Tabs are shown
	 * four per strip, so currentPage / 4 selects the strip.
	 */
	private int currentPage;
	/**
	 * Holds one entry per set whose URL request succeeded, in batch order, so index pointer here
	 * matches index pointer in videoDatas.
	 */
	private List<DownloadUrl> targetUrls;
	/**
	 * Picked sets in the order they were tapped, which is also the order they are queued. Cleared
	 * when a batch ends.
	 */
	private List<VideoData> videoDatas;

	/**
	 * Created when the activity is constructed, so handleMessage runs on the UI thread's looper.
	 * setResult is called by the WebView off the UI thread and reaches the views only through
	 * these messages.
	 */
	private Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what==TASK_ADD_SUCCEEDED) {
				// Clears the overlay and isRunning first, so the tabs and the download button
				// become usable again.
				hideLoadingNotification();
				videoDatas.clear();
				// Redrawn so that no set shows as chosen any more.
				showVideos(series);
				showWebView("");
				Toast.makeText(DownloadVarietyActivity.this, "下载任务添加成功。", Toast.LENGTH_SHORT).show();
				btnSelect.setText("下载");
			}else if (msg.what==TASK_ADD_FAILED) {
				hideLoadingNotification();
				videoDatas.clear();
				showVideos(series);
				showWebView("");
				Toast.makeText(DownloadVarietyActivity.this, "下载任务添加失败:)", Toast.LENGTH_SHORT).show();
				btnSelect.setText("下载");
			}
		}};
	Set<VideoData> haData;
	/**
	 * Wires the download and back buttons and draws the first tab. It needs series and the
	 * inflated layout, which is why onCreate calls it last.
	 */
	private void init() {
		webView = (WebView) findViewById(R.id.Web);
		videoDatas = new ArrayList<DownloadVarietyActivity.VideoData>();
		targetUrls = new ArrayList<DownloadUrl>();

		btnSelect = (TextView) findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (videoDatas != null && videoDatas.size() > 0) {
					new AlertDialog.Builder(DownloadVarietyActivity.this).setTitle("温馨提示").setMessage("即将下载来自" + source + "的视频").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Resets the batch: pointer returns to 0 and targetUrls is emptied so
							// index pointer lines up in both lists again. The first request sends
							// every video id of the first picked set.
							showLoadingNotification();
							// start a new batch from the first selected item
							pointer = 0;
							targetUrls.clear();
							urlApi = new DownloadUrlApi(videoDatas.get(0).getVideos());
							NetworkMgr.getInstance().startSync(urlApi);
						}
					}).setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();

				}else {
					Toast.makeText(DownloadVarietyActivity.this, "请选择待下载剧集:)", Toast.LENGTH_SHORT).show();
				}
			}
		});
		showVideos(series);
		findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// While a batch is running, leaving asks for confirmation, because the remaining
				// sets would not be queued.
				if (isRunning) {
					new AlertDialog.Builder(DownloadVarietyActivity.this).setTitle("警告").setMessage("强制退出将导致下载任务无法正常添加，确定退出？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create().show();
				}else {
					finish();
				}
			}
		});
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		if (response.getApi() == urlApi) {
			if (response.isSucceeded() && response.getData() != null) {
				// Only the first returned URL is used. It is appended to targetUrls at the current
				// set's position, and its video id drives the parse-script request. An empty array
				// or a failed call ends the batch as failed.
				DownloadUrl[] urls = (DownloadUrl[]) response.getData();

				if (urls!=null && urls.length > 0) {
					targetUrls.add(urls[0]);
					videoParseJavascriptApi = new VideoParseJavascriptApi(new String[] { urls[0].getVideoId() });
					NetworkMgr.getInstance().startSync(videoParseJavascriptApi);
					return;
				}
			}
			handler.sendEmptyMessage(TASK_ADD_FAILED);
		} else if (response.getApi() == videoParseJavascriptApi) {

			// The script is accepted only when it answers the current set: pointer must be inside
			// targetUrls, the video ids must match, and the script must carry a page URL.
			// Otherwise the batch fails. Loading that page continues the chain inside the WebView.
			if (response.isSucceeded() && response.getData() != null) {
				script = (VideoParseJavascript) response.getData();
				if (pointer < targetUrls.size() && script.getVideoId().equals(targetUrls.get(pointer).getVideoId())) {
					if (!TextUtils.isEmpty(script.getVideoPageUrl())) {
						parseScript = script.getScript();
						showWebView(script.getVideoPageUrl());
						return;
					}
				}
			}
			handler.sendEmptyMessage(TASK_ADD_FAILED);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down_variety_layout);

		// The series extra is required, because init and showVideos read it. source keeps its
		// default label when the series lists no source order.
		series = (Series) getIntent().getSerializableExtra("series");
		if (series.getVideoSourceOrder() != null && series.getVideoSourceOrder().size() > 0) {
			source = series.getVideoSourceOrder().get(0);
		}

		// Registered before any request starts, so no reply is missed. onDestroy removes it.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
		trackPageView(GA_PREFIX);
		init();
	}

	@Override
	protected void onDestroy() {
		((ViewGroup) webView.getParent()).removeAllViews();
		webView.destroy();
		// Unregisters so NetworkMgr stops calling back into a finished activity.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Shows the same confirmation as the on-screen back button. Returning true consumes the
		// key, so the activity stays open until the user confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK && isRunning) {
			new AlertDialog.Builder(DownloadVarietyActivity.this).setTitle("警告").setMessage("强制退出将导致下载任务无法正常添加，确定退出？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create().show();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Undoes showLoadingNotification: clears isRunning, re-enables the button, hides the overlay
	 * and shows the list again. The rotating indicator's animation is cleared when the fade ends.
	 */
	private void hideLoadingNotification() {
		Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		fadeOut.setFillBefore(true);
		fadeOut.setFillAfter(true);

		findViewById(R.id.btnSelect).setClickable(true);

		isRunning=false;

		findViewById(R.id.DownPopupLoadingNotification).setVisibility(View.GONE);
		findViewById(R.id.DownPopupLoadingNotification).setAnimation(fadeOut);
		findViewById(R.id.scroll).setVisibility(View.VISIBLE);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.DownLoadingIndicator).setAnimation(null);
			}
		});
	}



	/**
	 * Marks the batch as running, which makes both back paths ask first. It also hides the list
	 * and disables the button, so picks cannot change while pointer walks videoDatas.
	 */
	private void showLoadingNotification() {
		isRunning = true;
		findViewById(R.id.DownPopupLoadingNotification).setVisibility(View.VISIBLE);
		findViewById(R.id.DownPopupLoadingNotification).setAnimation(null);
		findViewById(R.id.DownLoadingIndicator).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
		findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnSelect).setClickable(false);
		((TextView) findViewById(R.id.DownPopText)).setText("正在添加下载任务...");
	}

	/**
	 * Rebuilds the screen from series on every call: page tabs, arrows and the set list of the
	 * current group. Tab clicks and arrows only change currentPage and call this method again.
	 */
	private void showVideos(final Series series) {
		final List<Pair<String, List<VideoSet>>> videoGroups = getVideoGroups(series);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Example: with 11 groups, maxPageSet is (11 - 1) / 4 = 2. At currentPage 5 the strip is 1
		// and the tabs show groups 4 to 7; the previous arrow jumps to 0 and the next arrow to 8.
		int currentPageSet = currentPage / 4;
		int maxPageSet = (videoGroups.size() - 1) / 4;
		if (currentPageSet > 0) {
			ImageView prevPageTV = (ImageView) findViewById(R.id.PrevPage);
			prevPageTV.setVisibility(View.VISIBLE);
			prevPageTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentPage = currentPage / 4 * 4 - 4;
					showVideos(series);
				}
			});
		} else {
			findViewById(R.id.PrevPage).setVisibility(View.INVISIBLE);
		}

		if (currentPageSet < maxPageSet) {
			ImageView nextPage = (ImageView) findViewById(R.id.NextPage);
			nextPage.setVisibility(View.VISIBLE);
			nextPage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentPage = currentPage / 4 * 4 + 4;
					showVideos(series);
				}
			});
		} else {
			findViewById(R.id.NextPage).setVisibility(View.INVISIBLE);
		}

		// Names of up to four groups in the current strip. The last strip may have fewer, and the
		// unused tabs and their dividers are hidden.
		List<String> episodeGroupNameListOf4 = new ArrayList<String>();

		int start = (currentPage / 4) * 4;
		int endMax = videoGroups.size();

		for (int i = 0; i < 4 && (i + start) < endMax; i++) {
			episodeGroupNameListOf4.add(videoGroups.get(start + i).getLeft());
		}

		// Each tab carries its absolute group index as its tag. The tab equal to currentPage is
		// drawn black and the others gray.
		View.OnClickListener pageTVListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer i = (Integer) v.getTag();
				currentPage = i;
				showVideos(series);
			}
		};

		if (episodeGroupNameListOf4.size() > 0) {
			TextView page1TV = (TextView) findViewById(R.id.Page1);
			page1TV.setText(episodeGroupNameListOf4.get(0));
			page1TV.setVisibility(View.VISIBLE);
			Integer tag = (start + 0);
			if (tag == currentPage) {
				page1TV.setTextColor(Color.BLACK);
			} else {
				page1TV.setTextColor(Color.GRAY);
			}
			page1TV.setTag(tag);
			page1TV.setOnClickListener(pageTVListener);
		} else {
			findViewById(R.id.Page1).setVisibility(View.INVISIBLE);
		}

		if (1 < episodeGroupNameListOf4.size()) {
			findViewById(R.id.Page12Div).setVisibility(View.VISIBLE);
			TextView page2TV = (TextView) findViewById(R.id.Page2);
			page2TV.setText(episodeGroupNameListOf4.get(1));
			page2TV.setVisibility(View.VISIBLE);
			Integer tag = (start + 1);
			if (tag == currentPage) {
				page2TV.setTextColor(Color.BLACK);
			} else {
				page2TV.setTextColor(Color.GRAY);
			}
			page2TV.setTag(tag);
			page2TV.setOnClickListener(pageTVListener);
		} else {
			findViewById(R.id.Page12Div).setVisibility(View.INVISIBLE);
			findViewById(R.id.Page2).setVisibility(View.INVISIBLE);
		}

		if (2 < episodeGroupNameListOf4.size()) {
			findViewById(R.id.Page23Div).setVisibility(View.VISIBLE);
			TextView page3TV = (TextView) findViewById(R.id.Page3);
			page3TV.setText(episodeGroupNameListOf4.get(2));
			page3TV.setVisibility(View.VISIBLE);
			Integer tag = (start + 2);
			if (tag == currentPage) {
				page3TV.setTextColor(Color.BLACK);
			} else {
				page3TV.setTextColor(Color.GRAY);
			}
			page3TV.setTag(tag);
			page3TV.setOnClickListener(pageTVListener);
		} else {
			findViewById(R.id.Page23Div).setVisibility(View.INVISIBLE);
			findViewById(R.id.Page3).setVisibility(View.INVISIBLE);
		}

		if (3 < episodeGroupNameListOf4.size()) {
			findViewById(R.id.Page34Div).setVisibility(View.VISIBLE);
			TextView page4TV = (TextView) findViewById(R.id.Page4);
			page4TV.setText(episodeGroupNameListOf4.get(3));
			page4TV.setVisibility(View.VISIBLE);
			Integer tag = (start + 3);
			if (tag == currentPage) {
				page4TV.setTextColor(Color.BLACK);
			} else {
				page4TV.setTextColor(Color.GRAY);
			}
			page4TV.setTag(tag);
			page4TV.setOnClickListener(pageTVListener);
		} else {
			findViewById(R.id.Page4).setVisibility(View.INVISIBLE);
			findViewById(R.id.Page34Div).setVisibility(View.INVISIBLE);
		}

		LinearLayout videoListView = (LinearLayout) findViewById(R.id.EpisodeList);
		// getVideoGroups always puts the hot group at index 0, so index 0 exists even when the
		// series has no videos.
		List<VideoSet> videoSets = videoGroups.get(currentPage).getRight();
		videoListView.removeAllViews();

		// Toggles a set's pick using the row's tags. R.id.Content marks a set already in
		// DownloadManager, R.id.title holds the current pick state, and R.id.Tips holds the name
		// that identifies the set in videoDatas.
		View.OnClickListener onVideoClickListener = new View.OnClickListener() {
			public void onClick(View v) {

				boolean isFinished=(Boolean) v.getTag(R.id.Content);
				if (!isFinished) {
					VideoSet videoSet = (VideoSet) v.getTag();
					List<String> videoIds = new ArrayList<String>();
					for (Video video : videoSet.videos) {
						videoIds.add(video.getId());
					}

					boolean check = (Boolean) v.getTag(R.id.title);
					String text = (String) v.getTag(R.id.Tips);
					if (check) {
						check = false;
					} else {
						check = true;
					}

					// The new VideoData carries every video id of the set. contains and remove
					// find an earlier pick of it by name.
					VideoData video = new VideoData(text, videoIds.toArray(new String[videoIds.size()]));

					if (check) {
						if (!videoDatas.contains(video)) {
							videoDatas.add(video);
						}
						v.setBackgroundResource(R.drawable.channel_btn_bg_selected);
					} else {
						if (videoDatas.contains(video)) {
							videoDatas.remove(video);
						}
						v.setBackgroundResource(R.drawable.channel_btn_bg_normal);

					}
				
					v.setTag(R.id.title, check);

					if (videoDatas.size() > 0) {
						btnSelect.setText("完成");
					}else {
						btnSelect.setText("下载");
					}
				}else {
					Toast.makeText(DownloadVarietyActivity.this, "下载任务已存在，请到下载管理中查看:)", Toast.LENGTH_SHORT).show();
				}
			}
		};
		for (final VideoSet videoSet : videoSets) {
			View view = layoutInflater.inflate(R.layout.download_variety_video_item, null);
			TextView titleTextView = (TextView) view.findViewById(R.id.Title);
			// publishedTime is in seconds, hence * 1000L. A set without a time shows just the
			// first video's name; otherwise the month and day come before it.
			if (videoSet.publishedTime == 0) {
				titleTextView.setText(videoSet.videos.get(0).getName());
			} else {
				Date date = new Date(videoSet.publishedTime * 1000L);
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", new Locale("CN"));
				titleTextView.setText(sdf.format(date) + ": " + videoSet.videos.get(0).getName());
			}

			view.setTag(videoSet);
			// Every row starts out unpicked and not downloaded.
			view.setTag(R.id.Content, false);
			view.setTag(R.id.title, false);
			view.setTag(R.id.Tips, videoSet.videos.get(0).getName());

			// A row counts as downloaded when a download entry has this series' name, the VARIETY
			// type and the set's first video name. Such rows turn red, and a tap on them only
			// shows a toast.
			if (DownloadManager.getDownloadInfo()!=null) {
				
				for (int i = 0; i < DownloadManager.getDownloadInfo().size(); i++) {
					VideoDownloadInfo info = DownloadManager.getDownloadInfo().get(i);
					if (info.getSeriesName().equals(series.getName()) && info.getType() == VideoDownloadInfo.VARIETY && info.getVarietyName().equals(videoSet.videos.get(0).getName())) {
						view.setTag(R.id.Content, true);
						view.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.red_shallow));
						break;
					}
				}
			}
			view.setOnClickListener(onVideoClickListener);

			videoListView.addView(view);
		}
	}

	/**
	 * Loads videoPageUrl and then configures the WebView. Settings, the AndroidUtils bridge and
	 * the client are set again on every call, including the empty-URL call made after a batch.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void showWebView(final String videoPageUrl) {
		webView.loadUrl(videoPageUrl);

		webView.getSettings().setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} else {
			webView.getSettings().setPluginsEnabled(true);
		}
		String databaseDir = getApplication().getDir("database", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(databaseDir);
		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		// Each call registers a fresh JavaScriptHandler under the name AndroidUtils.
		webView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs parseScript in each finished page through a javascript: URL.
				if (!TextUtils.isEmpty(parseScript)) {
					view.loadUrl("javascript:" + parseScript);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the video page's own host loads here, where pages can reach AndroidUtils.
				String host = Uri.parse(url).getHost();
				if (host != null && host.equals(Uri.parse(videoPageUrl).getHost())) {
					view.loadUrl(url);
				}
				// Returning true means the WebView never follows a link by itself, and links to
				// other hosts are dropped.
				return true;
			}

		});
	}

	/**
	 * Receives the result of the parse script as a JSON string.
	 */
	public class JavaScriptHandler {
		private boolean videoPlayerStarted = false;

		@JavascriptInterface
		public void setResult(String result) {
			if (!videoPlayerStarted) {
				// A page reports once; a page loaded again reports to a new handler.
				videoPlayerStarted = true;
				try {
					// The JSON must map to VideoPlayUrl. Any parse, mapping or IO error ends the
					// batch as failed.
					VideoPlayUrl url = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(result, VideoPlayUrl.class);
					// A missing or empty play URL also ends the batch as failed.
					if (url.getUrl() != null && !"".equals(url.getUrl())) {
						if (pointer >= targetUrls.size()) {
							handler.sendEmptyMessage(TASK_ADD_FAILED);
						}else {
							// The info combines the picked set's name, the matched video id from
							// targetUrls, and the parsed play URL and section count. number is
							// always 0 here.
							VideoDownloadInfo info = new VideoDownloadInfo();
							info.setSeriesId(series.getId());
							info.setNumber(0);

							if (pointer < videoDatas.size()) {
								info.setVarietyName(videoDatas.get(pointer).getName());
								info.setSectionCount(url.getSectionCount());
								info.setSeriesName(series.getName());
								info.setUrl(url.getUrl());
								info.setVideoId(targetUrls.get(pointer).getVideoId());
								info.setType(VideoDownloadInfo.VARIETY);
								if (null != script) {
									info.setWebUrl(script.getVideoPageUrl());
								}
								// The service is addressed by action and limited to this app's
								// package. type 2 is sent with every variety task.
								Intent intent = new Intent("tv.renvalio.android.peach.korean.download.service").setPackage(getPackageName());
								intent.putExtra("type", 2);
								intent.putExtra("videoDownloadInfo", info);
								startService(intent);
								// Example with three picked sets: after the first report pointer
								// is 1 and the URL request for set 1 starts. After the third
								// report pointer is 3, equal to videoDatas.size(), and the batch
								// ends as succeeded.
								pointer++;
								if (videoDatas != null && videoDatas.size() > pointer) {
									urlApi = new DownloadUrlApi(videoDatas.get(pointer).getVideos());
									NetworkMgr.getInstance().startSync(urlApi);

								}else {
									handler.sendEmptyMessage(TASK_ADD_SUCCEEDED);
								}
							}
						}
					} else {
						handler.sendEmptyMessage(TASK_ADD_FAILED);
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(TASK_ADD_FAILED);
				} catch (JsonMappingException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(TASK_ADD_FAILED);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(TASK_ADD_FAILED);
				}
			}
		}
	}
	/**
	 * Index of the set now being queued, in both videoDatas and targetUrls. Reset to 0 when a
	 * batch starts.
	 */
	private int pointer=0;
	
	/**
	 * True from showLoadingNotification until hideLoadingNotification. Both back paths read it.
	 */
	boolean isRunning=false;

	/**
	 * Builds the tabs from one VideoSet per episode number: a hot group first, then groups by
	 * month or by ranges of ten sets, newest first.
	 */
	private List<Pair<String, List<VideoSet>>> getVideoGroups(Series series) {
		List<Video> videos = series.getVideos();
		List<Pair<String, List<VideoSet>>> videoGroup = new ArrayList<Pair<String, List<VideoSet>>>();

		// 根据集数归类
		SparseArray<VideoSet> videoMappings = new SparseArray<VideoSet>();
		// Month titles are used only when every video has a nonzero published time.
		boolean showWithTime = true;
		List<VideoSet> videoSets = new ArrayList<VideoSet>();
		for (Video video : videos) {
			if (video.getPublishedTime() == null || video.getPublishedTime() == 0) {
				showWithTime = false;
			}

			if (videoMappings.get(video.getNumber()) == null) {
				videoMappings.put(video.getNumber(), new VideoSet(video.getNumber()));
			}

			videoMappings.get(video.getNumber()).videos.add(video);
		}

		// SparseArray iterates its keys in ascending order, so the sets come out by ascending
		// number before sorting.
		for (int i = 0; i < videoMappings.size(); i++) {
			VideoSet videoSet = videoMappings.get(videoMappings.keyAt(i));
			videoSet.calculateHot();
			videoSet.calculatePublishedTime();
			videoSets.add(videoSet);
		}

		int counter = 0;
		int pageSize = 10;
		String lastTitle = "";

		// 根据时间排序，日期倒序排列
		if (showWithTime) {
			Collections.sort(videoSets, new VideoPublishedTimeComparator());
		} else { // 根据集数排序，集数倒序排列
			Collections.sort(videoSets, new VideoNumberComparator());
		}

		String title;
		Pair<String, List<VideoSet>> currentEntry = null;
		// Consecutive sets with the same title share a group. A change of title closes the current
		// group and opens a new one.
		for (int i = videoSets.size() - 1; i >= 0; i--, counter++) {
			VideoSet videoSet = videoSets.get(i);
			if (showWithTime) {
				Date date = new Date(videoSet.videos.get(0).getPublishedTime() * 1000L);
				SimpleDateFormat sdf = new SimpleDateFormat("MM月", new Locale("CN"));
				title = sdf.format(date);
			} else {
				int page = counter / pageSize;
				// Example with 25 sets: counters 0 to 9 give "25 - 16", 10 to 19 give "15 - 6",
				// and 20 to 24 give "5 - 1", because Math.max keeps the lower bound at least 1.
				// The ranges count sets, not episode numbers.
				title = String.valueOf(videoSets.size() - page * pageSize) + " - " + String.valueOf(Math.max(1, videoSets.size() - (page + 1) * pageSize + 1));
			}

			// 标题变化时开始新的分组
			if (!title.equals(lastTitle)) {
				if (currentEntry != null) {
					videoGroup.add(currentEntry);
				}
				currentEntry = new Pair<String, List<VideoSet>>(title, new ArrayList<VideoSet>());
				lastTitle = title;
			}
			currentEntry.getRight().add(videoSet);
		}

		// The last group is added here because the loop adds a group only when the next title
		// differs.
		if (currentEntry != null && currentEntry.getRight().size() > 0) {
			videoGroup.add(currentEntry);
		}

		// 热门视频组
		Pair<String, List<VideoSet>> hot = new Pair<String, List<VideoSet>>("热门", new ArrayList<VideoSet>());
		// Re-sorting videoSets by hot leaves the groups already built unchanged, since they hold
		// their own lists. The up to seven hottest sets form "热门", which is always inserted at
		// index 0, even when empty.
		Collections.sort(videoSets, new VideoHotComparator());
		for (int i = 0; i < 7 && i < videoSets.size(); i++) {
			hot.getRight().add(videoSets.get(i));
		}
		videoGroup.add(0, hot);

		return videoGroup;
	}

	/**
	 * 同一集数的视频集合
	 */
	private class VideoSet {
		private int number;
		private List<Video> videos;
		private float hot;
		private long publishedTime;

		public VideoSet(int number) {
			this.number = number;
			videos = new ArrayList<Video>();
		}

		/**
		 * Sums hot over the set's videos and counts a null hot as 0.
		 */
		public void calculateHot() {
			hot = 0;
			for (Video video : videos) {
				if (video.getHot() != null) {
					hot += video.getHot();
				}
			}
		}

		/**
		 * Takes the first video's time, or 0 when it is missing. showVideos treats 0 as no date.
		 */
		public void calculatePublishedTime() {
			publishedTime = 0;
			if (videos.size() > 0 && videos.get(0).getPublishedTime() != null) {
				publishedTime = videos.get(0).getPublishedTime();
			}
		}
	}

	private class VideoNumberComparator implements Comparator<VideoSet> {

		@Override
		public int compare(VideoSet lhs, VideoSet rhs) {
			// Sorts by episode number, ascending.
			return lhs.number == rhs.number ? 0 : (lhs.number < rhs.number ? -1 : 1);
		}

	}

	private class VideoHotComparator implements Comparator<VideoSet> {

		@Override
		public int compare(VideoSet lhs, VideoSet rhs) {
			// Sorts by hot, descending, so the hottest set comes first.
			return lhs.hot == rhs.hot ? 0 : (lhs.hot > rhs.hot ? -1 : 1);
		}

	}

	private class VideoPublishedTimeComparator implements Comparator<VideoSet> {

		@Override
		public int compare(VideoSet lhs, VideoSet rhs) {
			// Sorts by published time, ascending.
			return lhs.publishedTime == rhs.publishedTime ? 0 : (lhs.publishedTime < rhs.publishedTime ? -1 : 1);
		}

	}

	/**
	 * A picked set: its display name and every video id in it, which are sent to DownloadUrlApi.
	 */
	private class VideoData {
		private String name;
		private String[] videos;

		public VideoData(String name, String[] videos) {
			this.name = name;
			this.videos = videos;
		}

		public String getName() {
			return name;
		}

		public String[] getVideos() {
			return videos;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setVideos(String[] videos) {
			this.videos = videos;
		}

		/**
		 * Two entries are equal when their names match. Video ids are not compared, so two sets
		 * whose first videos share a name count as one pick.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;

			if (o == null)
				return false;
			if (getClass() != o.getClass()) {
				return false;
			}

			VideoData videoData = (VideoData) o;

			if (!videoData.getName().equals(getName())) {
				return false;
			}

			return true;

		}
	}
	/**
	 * Source label shown in the download confirmation. onCreate replaces it with the series' first
	 * listed source.
	 */
	String source = "未知源";
}
