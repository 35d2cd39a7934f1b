/*
 * Lets the user pick episodes of a series from a grid of numbered buttons and queues each picked
 * episode with a download service, one episode after another. init builds the grid and the click
 * handlers. Confirming a selection starts a chain: a DownloadUrlApi result leads to a
 * VideoParseJavascriptApi call, that call's page opens in the WebView, and the injected script
 * reports a play URL back through JavaScriptHandler.setResult. setResult starts the service for
 * the episode at pointer, then either requests the next episode's URLs or posts success to
 * handler. handler updates the buttons and hides the loading overlay on either outcome, and while
 * the chain runs, isRunning makes leaving ask for confirmation.
 */
package tv.renvalio.android.peach;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tv.renvalio.android.api.DownloadUrlApi;
import tv.renvalio.android.api.VideoParseJavascriptApi;
import tv.renvalio.android.api.VideoParsePlayUrlApi;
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
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Registers with NetworkMgr in onCreate and unregisters in onDestroy, so every finished API call
 * reaches onApiCallFinished, which filters by the API instances it started itself.
 */
public class DownloadSelectionActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
	private final static String GA_PREFIX = "downTVActivity";
	/**
	 * The chain always ends by sending handler one of these two codes.
	 */
	private static final int TASK_ADD_SUCCEEDED = 1;
	private static final int TASK_ADD_FAILED = 2;

	private Series series;// 被点进来的剧类
	private HashSet<Integer> finishedVideo;// 下载完成的视频号码。用于显示在按钮上
	HashSet<Integer> allVideoNumbers;// 所有视频号码，有些会下线，不可点击。即便新加的，也得返回再进来才有。
	/**
	 * Episode numbers currently selected: episodeClick adds and removes them, the select button
	 * reads them, and only a successful chain clears them.
	 */
	private HashSet<Integer> tags;
	private LinearLayout btnContainer;
	private TextView btnSelect;
	private DownloadUrlApi urlApi;
	private VideoParseJavascriptApi videoParseJavascriptApi;
	private VideoParsePlayUrlApi videoParsePlayUrlApi;
	/**
	 * Holds one DownloadUrl per episode reached so far, in the same order as videos, so pointer
	 * indexes both lists.
	 */
	private List<DownloadUrl> targetUrls;
	private List<VideoData> videos;
	/**
	 * Script from the last parse response; it is injected into the page after each finished load.
	 */
	private String parseScript;

	/**
	 * Button resource ids are reused as view tag keys, which View.setTag(int, Object) requires to
	 * be resource ids. countTag holds the episode number, checkTag the selection, finishTag
	 * whether a task already exists, and linearTag marks row views.
	 */
	private int checkTag = R.id.Button2;
	private int countTag = R.id.Button1;
	private int finishTag = R.id.Button3;
	/**
	 * True from showLoadingNotification until hideLoadingNotification; in that span the back key
	 * and the back button ask before finishing.
	 */
	boolean isRunning = false;
	private int linearTag = R.id.Button4;
	/**
	 * Index into videos and targetUrls of the episode being processed.
	 */
	private int pointer = 0;
	private WebView webView;
	/**
	 * Toggles one episode. A checked button shows the checked drawable and no text, and an
	 * unchecked one shows its number again. Episodes that already have a task only show a toast.
	 * The select button's label follows whether anything is selected.
	 */
	private View.OnClickListener episodeClick = new View.OnClickListener() {
		public void onClick(View view) {
			int tag = (Integer) view.getTag(countTag);
			boolean checked = (Boolean) view.getTag(checkTag);
			boolean finished = (Boolean) view.getTag(finishTag);
			if (finished) {
				Toast.makeText(DownloadSelectionActivity.this, "下载任务已存在，请到下载管理中查看:)", Toast.LENGTH_SHORT).show();
				return;
			}
			if (checked) {
				view.setBackgroundResource(R.drawable.btn_white_background);
				((Button)view).setText("" + tag);
				view.setTag(checkTag, false);
				tags.remove(tag);
			} else {
				view.setBackgroundResource(R.drawable.btn_checked);
				view.setTag(checkTag, true);
				((Button)view).setText("");
				tags.add(tag);
			}
			if (tags.size() > 0) {
				btnSelect.setText("完成");
				return;
			}
			btnSelect.setText("下载");
		}
	};
	/**
	 * Created with the activity on the main thread, so messages sent from setResult, which the
	 * WebView calls on its own thread, are handled where views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (message.what == TASK_ADD_SUCCEEDED) {
				hideLoadingNotification();
				tags.clear();
				for (int i = 0; i < btnContainer.getChildCount(); i++) {
					// Only row views carry linearTag. Inside a row, buttons past the episode count
					// have no countTag, and finished buttons are left as they are.
					if ((btnContainer.getChildAt(i) == null) || (btnContainer.getChildAt(i).getTag(linearTag) == null)) {
						continue;
					}
					LinearLayout lineLayout = (LinearLayout)btnContainer.getChildAt(i);
					for (int j = 0; j < lineLayout.getChildCount(); j++) {
						if ((lineLayout.getChildAt(j) == null)
								|| (lineLayout.getChildAt(j).getTag(countTag) == null)
								|| (Boolean) lineLayout.getChildAt(j).getTag(finishTag)) {
							continue;
						}
						// The chosen episodes were added: they show as existing tasks from now on.
						boolean added = (Boolean) lineLayout.getChildAt(j).getTag(checkTag);
						lineLayout.getChildAt(j).setBackgroundResource(added ? R.drawable.video_download_bg : R.drawable.btn_white_background);
						((Button)lineLayout.getChildAt(j)).setText(String.valueOf((Integer) lineLayout
								.getChildAt(j).getTag(countTag)));
						lineLayout.getChildAt(j).setTag(checkTag, false);
						lineLayout.getChildAt(j).setTag(finishTag, added);
					}
				}

				webView.loadUrl("");
				btnSelect.setText("下载");
				Toast.makeText(DownloadSelectionActivity.this, "下载任务添加成功。", Toast.LENGTH_SHORT).show();
			} else if (message.what == TASK_ADD_FAILED) {
				hideLoadingNotification();
				webView.loadUrl("");
				Toast.makeText(DownloadSelectionActivity.this, "下载任务添加失败:)", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Last successful parse response; setResult copies its page URL into the download info.
	 */
	private VideoParseJavascript script;

	/**
	 * Undoes showLoadingNotification: the select button works again, isRunning drops, and the
	 * fade-out's listener stops the spinner's animation when the fade ends.
	 */
	private void hideLoadingNotification() {
		Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		fadeOut.setFillBefore(true);
		fadeOut.setFillAfter(true);
		findViewById(R.id.btnSelect).setClickable(true);
		isRunning = false;
		findViewById(R.id.DownPopupLoadingNotification).setVisibility(View.GONE);
		findViewById(R.id.DownPopupLoadingNotification).setAnimation(fadeOut);
		// A gone view never runs its animation, so the list is shown here and not at its end.
		findViewById(R.id.scroll).setVisibility(View.VISIBLE);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.DownLoadingIndicator).setAnimation(null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}

	/**
	 * Must run after series is read from the intent, since every count, label and enabled state
	 * comes from it.
	 */
	private void init() {
		tags = new HashSet<Integer>();
		finishedVideo = new HashSet<Integer>();
		allVideoNumbers = new HashSet<Integer>();
		targetUrls = new ArrayList<DownloadUrl>();
		videos = new ArrayList<VideoData>();
		webView = (WebView) this.findViewById(R.id.Web);
		btnContainer = (LinearLayout) findViewById(R.id.btnContainer);
		btnContainer.removeAllViews();
		for (Video video : series.getVideos()) {
			allVideoNumbers.add(video.getNumber());
		}

		int[] btnIdList = { R.id.Button1, R.id.Button2, R.id.Button3,
				R.id.Button4, R.id.Button5 };
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		int videoNumber = 0;
		int videoCount = 0;

		// The latest episode's number can exceed the number of listed videos; numbers with no
		// listed video get disabled buttons below.
		if (series.getLatestVideo() != null) {
			videoCount = series.getLatestVideo().getNumber();
		} else {
			videoCount = series.getVideos().size();
		}
		int lineCount;
		// Rounds up to whole rows of five: 12 episodes give 12 / 5 = 2 with remainder 2, so 3
		// rows.
		if (videoCount % btnIdList.length == 0) {
			lineCount = videoCount / btnIdList.length;
		} else {
			lineCount = videoCount / btnIdList.length + 1;
		}
		List<VideoDownloadInfo> finishedList = DownloadManager
				.getDownloadInfo();
		// Existing tasks are matched to this series by name, not by id.
		for (int j = 0; j < finishedList.size(); j++) {
			if (finishedList.get(j).getSeriesName()
					.equals(series.getName())) {
				finishedVideo.add(finishedList.get(j).getNumber());
			}
		}
		for (int i = 0; i < lineCount; i++) {
			Button[] btnArray = new Button[5];
			View linearLayout = getLayoutInflater().inflate(
					R.layout.tag_5buttons_line, null);
			linearLayout.setTag(linearTag, "linear");
			linearLayout.setTag(true);
			// Rows fill left to right, and the last row gets only the remainder: with 12 episodes,
			// row three shows min(5, 12 - 2 * 5) = 2 buttons. videoNumber runs from 1 to
			// videoCount across the rows.
			for (int j = 0; j < Math.min(5, videoCount - i * 5); j++) {
				videoNumber++;
				btnArray[j] = (Button) linearLayout
						.findViewById(btnIdList[j]);
				btnArray[j].setVisibility(View.VISIBLE);
				btnArray[j].setTag(countTag, videoNumber);
				btnArray[j].setTag(checkTag, false);
				if (finishedVideo.contains(videoNumber)) {
					btnArray[j].setTag(finishTag, true);
					btnArray[j].setBackgroundResource(R.drawable.video_download_bg);
				} else {
					btnArray[j].setTag(finishTag, false);
				}
				btnArray[j].setOnClickListener(episodeClick);
				// Numbers missing from the series' video list stay visible but cannot be clicked.
				if (!allVideoNumbers.contains(videoNumber)) {
					btnArray[j].setEnabled(false);
					btnArray[j].setClickable(false);
				}
				btnArray[j].setText("" + videoNumber);
			}
			btnContainer.addView(linearLayout, layoutParams);
		}

		this.btnSelect = (TextView) findViewById(R.id.btnSelect);
		this.btnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 每次重新收集待下载的剧集
				videos.clear();
				targetUrls.clear();
				String source = "未知源";
				// For each selected number, every downloadable normal-type video with that number
				// becomes a candidate id, and its distinct sources are kept for the prompt.
				for (Integer videoNumberToDownload : tags) {
					List<String> videoIds = new ArrayList<String>();
					List<String> videoSources = new ArrayList<String>();
					for (Video video : series.getVideos()) {
						if (video.getDownloadable()
								&& video.getNumber().equals(videoNumberToDownload)
								&& video.getT().equals(Video.TYPE_NORMAL)) {
							videoIds.add(video.getId());
							if (!videoSources.contains(video.getSource())) {
								videoSources.add(video.getSource()); // 存源
							}
						}
					}
					// 按剧集的源优先顺序取第一个匹配的源用于提示
					for (int videoSourceOrderIndex = 0; videoSourceOrderIndex < series.getVideoSourceOrder()
							.size(); videoSourceOrderIndex++) {
						for (int downloadableVideoIndex = 0; downloadableVideoIndex < videoSources
								.size(); downloadableVideoIndex++) {
							if (videoSources.get(downloadableVideoIndex).equals(
									series.getVideoSourceOrder().get(
											videoSourceOrderIndex))) {
								source = series.getVideoSourceOrder().get(
										videoSourceOrderIndex);
								break;
							}
						}
						// source is shared across all selected episodes, so once an episode has
						// set it, later episodes only compare against the first entry of the
						// source order before this break.
						if (!source.equals("未知源")) {
							break;
						}
					}
					// Episodes with no matching video are dropped; if all of them are, the toast
					// below asks for a selection instead of a dialog.
					if ((videoIds != null) && (videoIds.size() > 0)) {
						// Restarting at zero makes the chain begin with videos.get(0).
						pointer = 0;
						String[] videoIdList = new String[videoIds.size()];
						for (int k = 0; k < videoIds.size(); k++) {
							videoIdList[k] = videoIds.get(k);
						}
						VideoData videoData = new VideoData(
								videoNumberToDownload, videoIdList);
						videos.add(videoData);
					}
				}
				if ((videos != null) && (videos.size() > 0)) {
					new AlertDialog.Builder(DownloadSelectionActivity.this)
							.setTitle("温馨提示")
							.setMessage("即将下载来自" + source + "的视频")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Only the first episode is requested here; setResult
											// requests the rest one at a time.
											showLoadingNotification();
											urlApi = new DownloadUrlApi(
													videos.get(0).getVideos());
											NetworkMgr.getInstance().startSync(urlApi);
										}
									}).setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create().show();
					return;
				}
				Toast.makeText(DownloadSelectionActivity.this, "请选择待下载剧集:)", Toast.LENGTH_SHORT).show();
			}
		});
		this.findViewById(R.id.BtnBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// The same confirmation as in onKeyDown, so a running chain is not left
						// unnoticed from either exit.
						if (isRunning) {
							new AlertDialog.Builder(DownloadSelectionActivity.this).setTitle("警告").setMessage("强制退出将导致下载任务无法正常添加，确定退出？").
									setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									}).setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									}).create().show();
							return;
						}
						finish();
					}
				});
	}

	/**
	 * Handles two steps of the chain. A DownloadUrlApi result for the current episode keeps its
	 * first entry and asks for the parse script of that entry's video id. A parse-script result
	 * opens the video page. Results of other APIs are ignored, and a failed or empty result from
	 * either step ends the chain through TASK_ADD_FAILED.
	 */
	public void onApiCallFinished(ApiCallResponse<?> response) {
		if (response.getApi() == urlApi) {
			if (response.isSucceeded()
					&& response.getData() != null) {
				DownloadUrl[] videoList = (DownloadUrl[]) response
						.getData();
				if ((videoList != null) && (videoList.length > 0)) {
					targetUrls.add(videoList[0]);
					videoParseJavascriptApi = new VideoParseJavascriptApi(
							new String[] { videoList[0].getVideoId() });
					NetworkMgr.getInstance().startSync(videoParseJavascriptApi);
					return;
				}
			}
			handler.sendEmptyMessage(TASK_ADD_FAILED);
			return;
		}
		if (response.getApi() != videoParseJavascriptApi
				|| !response.isSucceeded()
				|| response.getData() == null) {
			if (response.getApi() == videoParseJavascriptApi) {
				handler.sendEmptyMessage(TASK_ADD_FAILED);
			}
			return;
		}
		script = (VideoParseJavascript) response.getData();
		// The script must belong to the episode at pointer, so a response for another video cannot
		// open the wrong page; an empty page URL also fails.
		if ((pointer < targetUrls.size())
				&& (script.getVideoId().equals(targetUrls.get(pointer).getVideoId()))
				&& !TextUtils.isEmpty(script.getVideoPageUrl())) {
			parseScript = script.getScript();
			showWebView(script.getVideoPageUrl());
		} else {
			handler.sendEmptyMessage(TASK_ADD_FAILED);
		}

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_select);
		// series has to be set before init reads it.
		series = (Series) getIntent().getSerializableExtra("series");
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
		trackPageView(GA_PREFIX);
		init();
	}

	protected void onDestroy() {
		((ViewGroup) webView.getParent()).removeAllViews();
		webView.destroy();
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// While a chain runs, back asks first and the key is consumed; otherwise the default
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && isRunning) {
			new AlertDialog.Builder(this)
					.setTitle("警告")
					.setMessage("强制退出将导致下载任务无法正常添加，确定退出？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
			result = true;
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void showLoadingNotification() {
		isRunning = true;
		findViewById(R.id.DownPopupLoadingNotification).setVisibility(View.VISIBLE);
		findViewById(R.id.DownPopupLoadingNotification).setAnimation(null);
		findViewById(R.id.DownLoadingIndicator).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
		findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
		// Blocks a second chain while one is running.
		findViewById(R.id.btnSelect).setClickable(false);
		((TextView)findViewById(R.id.DownPopText)).setText("正在添加下载任务...");
	}

	/**
	 * Opens the episode's video page, whose parse script reports through the AndroidUtils
	 * interface. A fresh JavaScriptHandler is registered for each episode, so its one-report flag
	 * starts false.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void showWebView(final String videoPageUrl) {
		this.webView.loadUrl(videoPageUrl);
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Plugin support is turned on through PluginState where that API exists and through the
		// older boolean setter below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} else {
			this.webView.getSettings().setPluginsEnabled(true);
		}
		String databaseDir = getApplication().getDir("database", Context.MODE_PRIVATE).getPath();
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setUseWideViewPort(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath(databaseDir);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.getSettings()
				.setUserAgentString(
						"Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		//注入js接口
		this.webView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");
		//页面加载完后执行解析脚本
		this.webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view,
					String url) {
				// Runs after every finished load, redirects included; JavaScriptHandler takes only
				// the first report.
				if (!TextUtils.isEmpty(parseScript)) {
					view.loadUrl("javascript:"+ parseScript);
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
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
	 * Receives the parse script's JSON result and advances the chain to the next episode or to its
	 * end.
	 */
	public class JavaScriptHandler {
		private boolean videoPlayerStarted = false;
		
		public JavaScriptHandler() {
		}

		@JavascriptInterface
		public void setResult(final String result) {
			if (!videoPlayerStarted) {
				// A page reports once; a page loaded again reports to a new handler.
				videoPlayerStarted = true;
				try {
					// result must be JSON for VideoPlayUrl; any parse or read error ends the chain
					// as a failure.
					VideoPlayUrl urlEntity = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(result, VideoPlayUrl.class);
					// An empty play URL, or a pointer outside either list, ends the chain without
					// starting the service.
					if ((urlEntity.getUrl() == null) || "".equals(urlEntity.getUrl())
							|| (pointer >= targetUrls.size())
							|| (pointer >= videos.size())) {
						handler.sendEmptyMessage(TASK_ADD_FAILED);
						return;
					}
					VideoDownloadInfo downloadInfo = new VideoDownloadInfo();
					downloadInfo.setSeriesId(series.getId());
					downloadInfo.setNumber(videos.get(pointer).getNumber());
					downloadInfo.setSectionCount(urlEntity.getSectionCount());
					downloadInfo.setSeriesName(series.getName());
					downloadInfo.setUrl(urlEntity.getUrl());
					downloadInfo.setVideoId(targetUrls.get(pointer).getVideoId());
					downloadInfo.setType(VideoDownloadInfo.TV);
					if (script != null) {
						downloadInfo.setWebUrl(script.getVideoPageUrl());
					}
					// Setting the action together with this app's package addresses only this
					// app's service; the type and the info travel as extras.
					Intent downloadIntent = new Intent("tv.renvalio.android.peach.korean.download.service").setPackage(getPackageName());
					downloadIntent.putExtra("type", 2);
					downloadIntent.putExtra("videoDownloadInfo", downloadInfo);
					startService(downloadIntent);
					// Advancing pointer before the next request keeps the lists and the parse
					// check in step: the next DownloadUrl is appended at the new index.
					pointer += 1;
					//如果没有剩余的剧集就发消息取消进度条，否则继续下一集
					if ((videos == null) || (videos.size() <= pointer)) {
						handler.sendEmptyMessage(TASK_ADD_SUCCEEDED);
					} else {
						urlApi = new DownloadUrlApi(videos.get(pointer)
								.getVideos());
						NetworkMgr.getInstance().startSync(urlApi);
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
	 * One selected episode: its number plus every candidate video id, which are sent together to
	 * DownloadUrlApi.
	 */
	private class VideoData {
		private String image;
		private int number;
		private String[] videos;

		public VideoData(int number, String[] videos) {
			this.number = number;
			this.videos = videos;
		}

		public String getImage() {
			return this.image;
		}

		public int getNumber() {
			return this.number;
		}

		public String[] getVideos() {
			return this.videos;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public void setNumber(int number) {
			this.number = number;
		}

		public void setVideos(String[] videos) {
			this.videos = videos;
		}
	}
}
