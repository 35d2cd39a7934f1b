/*
 * Shows one series and drives its play and download flows, with all server replies arriving in
 * onApiCallFinished and matched against the API object that issued them. Playing goes from
 * requestForVideoPlay through responsePlay to a play-selection request, filters the returned
 * sources, then playUrl shows the cached popup and routes the URL in responsePlayUrl. A movie
 * download goes from responseDownload to a download-URL request and then a parse-script request.
 * The script is injected into a hidden WebView, and its JavaScriptHandler result starts the
 * download service. The series, the view chosen in showSeries and the latest API instances are
 * fields shared by these steps.
 */
package tv.renvalio.android.peach;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.api.DownloadUrlApi;
import tv.renvalio.android.api.SeriesShowApi;
import tv.renvalio.android.api.VideoParseJavascriptApi;
import tv.renvalio.android.api.VideoPlaySelectionApi;
import tv.renvalio.android.api.VideoWatchApi;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.app.WebVideoActivity;
import tv.renvalio.android.app.YoukuVideoPlayerActivity;
import tv.renvalio.android.data.AppInstallConfigItem;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.data.VideoParseJavascript;
import tv.renvalio.android.data.VideoPlaySelectionItem;
import tv.renvalio.android.data.VideoPlayUrl;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.misc.InfoQuery;
import tv.renvalio.android.peach.api.PeachConfigShowApi;
import tv.renvalio.android.peach.data.ConfigPopupMessage;
import tv.renvalio.android.peach.view.ISeriesActivityView;
import tv.renvalio.android.peach.view.SeriesActivityMovieView;
import tv.renvalio.android.peach.view.SeriesActivityTVSeriesView;
import tv.renvalio.android.peach.view.SeriesActivityVarietyView;
import tv.renvalio.android.peach.widget.VideoSelectionAdapter;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.ApplicationUtils;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;

/**
 * Registered with NetworkMgr as a finished-call listener from onCreate until onDestroy, so every
 * API reply started here comes back through onApiCallFinished.
 */
public class SeriesActivity extends AbsSeriesActivity implements
		NetworkMgr.OnApiCallFinishedListener {
	/**
	 * Used as the prefix of event labels passed to trackEvent, e.g. "peach_download".
	 */
	private static final String category = "peach";

	/**
	 * Starts as the intent's series, or a bare series holding only an id, and is replaced by the
	 * full series once SeriesShowApi succeeds.
	 */
	private Series series;
	private SeriesShowApi seriesShowApi;
	/**
	 * Chosen in showSeries from the category tags; it stays null until the series has loaded,
	 * hence the null checks before tracking.
	 */
	private ISeriesActivityView seriesView;

	/**
	 * Holds only the latest play-selection request; onApiCallFinished compares by identity, so a
	 * reply from an older instance matches no branch and is dropped.
	 */
	private VideoPlaySelectionApi playSelectionAPI;

	/**
	 * Created lazily by responsePlay, reused for later plays, and dismissed when the
	 * play-selection reply arrives, whether it succeeded or failed.
	 */
	private ProgressDialog progressDialog;

	private String[] currentVideoIds;

	private int pageType;

	private VideoParseJavascriptApi videoParseJavascriptApi;
	/**
	 * The DownloadUrlApi, VideoParseJavascriptApi, movieDownInfo, script and parseScript fields
	 * carry one movie download from one reply to the next; each reply branch reads what the
	 * previous one stored.
	 */
	private DownloadUrlApi urlApi;
	private DownloadUrl movieDownInfo;
	private VideoParseJavascript script;
	private WebView webView;
	private String parseScript;
	private static String packageName = "tv.renvalio.android.ocher";

	/**
	 * Read once in onCreate from the "Setting" preferences key "3G" (default false); when false
	 * and the connection is 2G/3G, play and download ask for confirmation first.
	 */
	private boolean is3GAllowed;
	/**
	 * Message codes that JavaScriptHandler and the reply branches post to handler to end a
	 * download attempt on the UI thread.
	 */
	private static final int MOVIE_TASK_ADD_SUCCEEDED = 1;
	private static final int MOVIE_TASK_ADD_FAILED = 2;
	private final String GA_PREFIX = "series";
	private static final int REQUEST_CODE_VIDEO_CALLBACK = 0;

	/**
	 * Database key under which the popup message and its display and hide counters are cached
	 * between runs.
	 */
	private static final String NAME_HOME_POPUP = "Home.Popup";
	private PeachConfigShowApi<ConfigPopupMessage> popupMessageShowApi;
	/**
	 * Popup state merged from the cache and the latest server reply; popShow falls back to it when
	 * nothing is cached.
	 */
	private ConfigPopupMessage message;
	private ConfigPopupMessage popupMessage;

	/**
	 * Created during construction, so it is bound to the main thread's looper; JavascriptInterface
	 * methods run off the main thread, which is why results are posted here before touching views
	 * or showing toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MOVIE_TASK_ADD_SUCCEEDED) {
				hideProgressNotification();
				webView.loadUrl("");
				Toast.makeText(SeriesActivity.this, "下载任务添加完成:)",
						Toast.LENGTH_SHORT).show();

			} else if (msg.what == MOVIE_TASK_ADD_FAILED) { // 添加失敗
				hideProgressNotification();
				webView.loadUrl("");
				Toast.makeText(SeriesActivity.this, "下载任务添加失败:)",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Runs responseDownload at once unless mobile data is in use and not allowed, in which case
	 * the warning dialog runs it only on the positive button.
	 */
	public void downBtnClick() {
		if (!is3GAllowed && InfoQuery.checkIs3Gand2G(this)) {
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle("警告")
					.setMessage("您正在使用2G/3G网络,继续下载会产生流量费用")
					.setPositiveButton("继续",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									responseDownload();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create(); // 创建AlertDialo
			alert.show();
		} else {
			responseDownload();
		}
	}

	/**
	 * Reverses showLoadingNotification: fades out the loading popup, shows Main again and, when
	 * the fade ends, clears the spinner's rotate animation.
	 */
	private void hideLoadingNotification() {
		Animation animOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		animOut.setFillBefore(true);
		animOut.setFillAfter(true);
		findViewById(R.id.PopupLoadingNotification).setAnimation(animOut);

		findViewById(R.id.Main).setVisibility(View.VISIBLE);
		animOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.LoadingIndicator).setAnimation(null);
			}
		});
	}

	/**
	 * True while a download task is being added (between showProgressNotification and
	 * hideProgressNotification); onKeyDown uses it to warn before leaving.
	 */
	private boolean isRunning = false;

	/**
	 * Ends a download attempt: clears isRunning, hides the download popup at once and makes Main
	 * visible again only when the fade-out animation ends.
	 */
	private void hideProgressNotification() {
		Animation animOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		animOut.setFillBefore(true);
		animOut.setFillAfter(true);
		isRunning = false;
		findViewById(R.id.DownPopupLoadingNotification)
				.setVisibility(View.GONE);
		findViewById(R.id.DownPopupLoadingNotification).setAnimation(animOut);
		animOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.DownLoadingIndicator).setAnimation(null);
				findViewById(R.id.Main).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hides Main behind the spinner and requests the series; the reply is handled in the
	 * SeriesShowApi branch of onApiCallFinished.
	 */
	@Override
	public void loadSeries(String seriesId) {
		showLoadingNotification();

		seriesShowApi = new SeriesShowApi(seriesId);
		NetworkMgr.getInstance().startSync(seriesShowApi);
	}

	/**
	 * Dispatches every finished API call by checking which request produced it, since all requests
	 * share this one listener.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		if (response.getApi() instanceof SeriesShowApi) {
			SeriesShowApi seriesAPI = (SeriesShowApi) response.getApi();
			// A failed series load finishes the activity, because without a series there is
			// nothing to show.
			if (seriesAPI.getSeriesId() == series.getId()) {
				if (response.isSucceeded() && response.getData() != null) {
					series = (Series) response.getData();
					showSeries();
					hideLoadingNotification();
				} else {
					Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}

		} else if (response.getApi() == playSelectionAPI) {
			// Dismissed before the result is checked so a failed request never leaves the dialog
			// on screen.
			progressDialog.dismiss();
			if (response.isSucceeded()) {
				@SuppressWarnings("unchecked")
				final VideoPlaySelectionItem[] items = (VideoPlaySelectionItem[]) response
						.getData();

				final AppInstallConfigItem[] configItems = PeachUtils
						.getAppInstallConfig(this);

				final List<VideoPlaySelectionItem> validItems = new ArrayList<VideoPlaySelectionItem>();
				for (VideoPlaySelectionItem item : items) {
					if (item.getUrl().startsWith("intent://")) {
						String url = item.getUrl();

						int lastPosition = url.indexOf('/', 9);
						if (lastPosition == -1) {
							lastPosition = url.length();
						}
						int query = url.indexOf('?', 9);
						if (query != -1 && query < lastPosition) {
							lastPosition = query;
						}

						String appName = url.substring(9, lastPosition);

						if (ApplicationUtils.isIntentAvailable(
								getApplicationContext(), appName)) {
							validItems.add(item);
						} else if (ApplicationUtils.isPackageAvailable(
								getApplicationContext(), appName)) {
							validItems.add(item);
						} else if (appName.equals(WebVideoActivity.class
								.getName())) {
							validItems.add(item);
						} else if (appName.equals(VideoPlayerActivity.class
								.getName())) {
							validItems.add(item);
						} else if (appName
								.equals(YoukuVideoPlayerActivity.class
										.getName())) {
							validItems.add(item);
						} else if (configItems != null) {
							for (AppInstallConfigItem configItem : configItems) {
								if (url.startsWith(configItem.getUrlPrefix())) {
									validItems.add(item);
									break;
								}
							}
						}
					} else {
						validItems.add(item);
					}
				}

				// Exactly one usable source plays at once; any other count, zero included, goes to
				// the chooser dialog built over validItems.
				if (validItems.size() == 1) {
					playUrl(validItems.get(0).getVideoId(), validItems.get(0)
							.getUrl());
				} else {
					BaseAdapter videoSelectionAdapter = new VideoSelectionAdapter(
							this, validItems);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setAdapter(videoSelectionAdapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									playUrl(validItems.get(which).getVideoId(),
											validItems.get(which).getUrl());
								}
							}).show();
				}

			} else {
				Toast.makeText(this, "片源载入失败...", Toast.LENGTH_LONG).show();
			}
		} else if (response.getApi() == urlApi) {

			// Only the first download URL is used; its video id is stored so the later
			// parse-script reply can be checked against it.
			if (response.isSucceeded() && response.getData() != null) {
				DownloadUrl[] urls = (DownloadUrl[]) response.getData();
				String id = "";
				if (urls != null && urls.length > 0) {
					movieDownInfo = urls[0];

					id = urls[0].getVideoId();
					videoParseJavascriptApi = new VideoParseJavascriptApi(
							new String[] { id });
					NetworkMgr.getInstance().startSync(videoParseJavascriptApi);
				} else {
					handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
				}
			} else {
				handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
			}

		} else if (response.getApi() == videoParseJavascriptApi) {
			if (response.isSucceeded() && response.getData() != null) {
				script = (VideoParseJavascript) response.getData();
				// The script is used only if it belongs to the video being downloaded and names a
				// page to load; otherwise the attempt ends as failed.
				if (script.getVideoId().equals(movieDownInfo.getVideoId())
						&& !TextUtils.isEmpty(script.getVideoPageUrl())) {

					parseScript = script.getScript();

					showWebView(script.getVideoPageUrl());

				} else {
					handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
				}
			} else {
				handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
			}
		} else if (response.getApi() == popupMessageShowApi) {
			// Merges the fetched popup into the cached one so counters survive: a new message id
			// resets both counters, while limits, text, type and URL always take the server's
			// values.
			if (response.isSucceeded() && response.getData() != null) {
				ConfigPopupMessage newPopupMessage = (ConfigPopupMessage) response
						.getData();
				CachedData cachedData = CachedData
						.readFromDatabase(NAME_HOME_POPUP);
				if (cachedData != null) {
					message = (ConfigPopupMessage) cachedData.getData();
					if (!message.getId().equals(newPopupMessage.getId())) {
						message.setId(newPopupMessage.getId());
						message.setDisplayCount(0);
						message.setHideCount(0);
					}
					message.setMaxDisplayCount(newPopupMessage
							.getMaxDisplayCount());
					message.setMaxHideCount(newPopupMessage.getMaxHideCount());
					message.setMessage(newPopupMessage.getMessage());
					message.setType(newPopupMessage.getType());
					message.setUrl(newPopupMessage.getUrl());
				} else {
					message = newPopupMessage;
				}

				boolean updateMessage = false;
				// Hide slots are used up before display slots; e.g. with maxHide 2 and maxDisplay
				// 3, the first two replies raise hideCount to 2, the next three raise displayCount
				// to 3, and later replies change nothing.
				if (message.getHideCount() < message.getMaxHideCount()) {
					message.setHideCount(message.getHideCount() + 1);
					updateMessage = true;
				} else if (message.getDisplayCount() < message
						.getMaxDisplayCount()) {
					message.setDisplayCount(message.getDisplayCount() + 1);
					updateMessage = true;
				}

				// The cache is written only when a counter moved, so once both limits are reached
				// the stored message is left as it is.
				if (updateMessage) {
					if (cachedData == null) {
						cachedData = new CachedData();
					}
					cachedData.setData(message);
					cachedData.save(DataMgr.getInstance(), NAME_HOME_POPUP);
				}

			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series);

		// Callers pass either a full "series" extra or only a "seriesId" extra; in the second case
		// the placeholder holds just the id until the reply arrives.
		series = (Series) getIntent().getSerializableExtra("series");

		if (series == null) {
			String seriesId = (String) getIntent().getSerializableExtra(
					"seriesId");
			series = new Series();
			series.setId(seriesId);
		}

		// The title is set now only when a name is already known; a series built from an id alone
		// has none yet.
		if (series.getName() != null) {
			((TextView) findViewById(R.id.Title)).setText(series.getName());
		}

		findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.Web);
		is3GAllowed = this.getSharedPreferences("Setting",
				Context.MODE_PRIVATE).getBoolean("3G", false);
		// The listener is added before the series and popup requests are started, so this activity
		// is already listening when their replies come in.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
		loadSeries(series.getId());

		// The popup configuration is fetched on every creation; its reply only updates the cache
		// and message, and popShow shows it later.
		popupMessageShowApi = new PeachConfigShowApi<ConfigPopupMessage>(
				ConfigPopupMessage.class, PeachConfigShowApi.CONFIG_ID_POPUP_MESSAGE);
		NetworkMgr.getInstance().startSync(popupMessageShowApi);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removed here to match the registration in onCreate, so a finished activity no longer
		// receives replies.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		// While a download task is being added, Back is consumed and a confirmation is shown
		// instead; only its positive button finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && isRunning) {
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle("警告")
					.setMessage("强制退出将导致下载任务无法正常添加，确定退出？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton("不，谢谢",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create(); // 创建AlertDialo
			alert.show();
			isExit = true;
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;
	}

	@Override
	public void onResume() {
		super.onResume();
		// When returning from a player or download screen the view already exists, so it is
		// redrawn from the current series and a resume event is tracked.
		if (seriesView != null) {
			seriesView.showSeries(series);
			trackEvent(seriesView.getGAPrefix(), "resume_" + series.getName());
		}
	}

	@SuppressLint("InlinedApi")
	private void playUrl(final String videoId, final String url) {

		// The popup dialog is shown first and the URL launched right after, so it may be on screen
		// behind or in front of whatever starts.
		popShow();
		responsePlayUrl(videoId, url);
	}

	/**
	 * 弹出dialog
	 */
	private void popShow() {
		// The cached message is preferred over message; when both are null no dialog is shown.
		CachedData cachedData = CachedData.readFromDatabase(NAME_HOME_POPUP);
		if (cachedData != null) {
			popupMessage = (ConfigPopupMessage) cachedData.getData();
		} else {
			popupMessage = message;
		}
		if (popupMessage != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SeriesActivity.this);
			builder.setTitle("提示")
					.setMessage(popupMessage.getMessage())
					.setPositiveButton("查看",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the "page" type opens PageActivity with the message
									// text as title; other types just close the dialog, and both
									// buttons record the message id.
									if ("page"
											.equals(popupMessage.getType())) {
										Intent intent = new Intent(
												SeriesActivity.this,
												PageActivity.class);
										intent.putExtra("title",
												popupMessage.getMessage());
										intent.putExtra("pageUrl",
												popupMessage.getUrl());
										startActivity(intent);
									}
									dialog.dismiss();
									SeriesActivity
											.this
											.trackEvent(
													GA_PREFIX,
													"popupMessage_positive_"
															+ popupMessage
																	.getId());
								}

							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									SeriesActivity
											.this
											.trackEvent(
													GA_PREFIX,
													"popupMessage_negative_"
															+ popupMessage
																	.getId());
								}

							});
			builder.show();
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void requestForVideoPlay(final String[] videoIds,
			final int selectedNum) {
		// Same mobile-data check as downBtnClick, guarding responsePlay instead.
		if (!is3GAllowed && InfoQuery.checkIs3Gand2G(this)) {
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle("警告")
					.setMessage("您正在使用2G/3G网络,继续播放会产生流量费用")
					.setPositiveButton("继续",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									responsePlay(videoIds, selectedNum);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create(); // 创建AlertDialo
			alert.show();
		} else {
			responsePlay(videoIds, selectedNum);
		}

	}

	private void responseDownload() {
		trackEvent(GA_PREFIX, category + "_" + "download");
		// Variety and TV-series pages hand the whole series to their own selection screens; only
		// the movie view adds a download task here.
		if (seriesView instanceof SeriesActivityVarietyView) {// 综艺

			Intent intent = new Intent(this, DownloadVarietyActivity.class);
			intent.putExtra("series", series);
			startActivity(intent);
		} else if (seriesView instanceof SeriesActivityMovieView) {// 电影

			if (series != null && series.getVideos() != null) {
				List<Video> downloadableVideos = new ArrayList<Video>();

				// A movie video qualifies only if it is downloadable and of type TYPE_NORMAL; with
				// none, the user is told and nothing is requested.
				for (int i = 0; i < series.getVideos().size(); i++) {
					Video video = series.getVideos().get(i);
					if (video.getDownloadable() && video.getT().equals(Video.TYPE_NORMAL)) {
						downloadableVideos.add(video);
					}
				}

				if (downloadableVideos.size() == 0) {
					Toast.makeText(SeriesActivity.this, "暂无片源，添加下载失败:)",
							Toast.LENGTH_SHORT).show();
					return;
				}

				final String[] sVideos = new String[downloadableVideos.size()];
				for (int i = 0; i < downloadableVideos.size(); i++) {
					sVideos[i] = downloadableVideos.get(i).getId();
				}
				String source;
				// The source named in the confirmation is the first entry of the series' source
				// order, or else the first downloadable video's source.
				if (series.getVideoSourceOrder() != null
						&& series.getVideoSourceOrder().size() > 0) {
					source = series.getVideoSourceOrder().get(0);
				} else {
					source = downloadableVideos.get(0).getSource();
				}

				AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle("温馨提示")
						.setMessage("即将下载" + source + "的视频")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The progress popup goes up before the request starts;
										// every later failure or success path posts to handler,
										// which takes it down.
										showProgressNotification();
										urlApi = new DownloadUrlApi(sVideos);
										NetworkMgr.getInstance().startSync(
												urlApi);
									}
								})
						.setNegativeButton("取消下载",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create(); // 创建AlertDialo
				alert.show();
			} else {
				Toast.makeText(SeriesActivity.this, "暂无片源，添加下载失败:)",
						Toast.LENGTH_SHORT).show();
			}

		} else if (seriesView instanceof SeriesActivityTVSeriesView) {// 电视剧
			Intent intent = new Intent(this, DownloadSelectionActivity.class);
			intent.putExtra("series", series);
			startActivity(intent);
		}
	}

	@SuppressLint("InlinedApi")
	private void responsePlay(String[] videoIds, int selectedNum) {
		this.currentVideoIds = videoIds;
		// Wrapped in the device-default dialog theme; it is built once and shown again on each
		// later play.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(
					new ContextThemeWrapper(
							this,
							android.R.style.Theme_DeviceDefault_Dialog));
			progressDialog.setMessage("正在获取资源，请稍候...");
		}

		progressDialog.show();
		playSelectionAPI = new VideoPlaySelectionApi(currentVideoIds);
		// Sends the server the URL prefixes this device can play (configured installed apps plus
		// the two built-in players) along with the video ids.
		List<String> playableUrlPrefixes = PeachUtils
				.checkInstalledAppsByUmengConfiguration(getApplicationContext());
		playableUrlPrefixes.add(VideoPlayerActivity.getPlayableUrlPrefixes());
		playableUrlPrefixes.add(YoukuVideoPlayerActivity
				.getPlayableUrlPrefixes());
		playSelectionAPI.setPlayableUrlPrefixes(playableUrlPrefixes
				.toArray(new String[playableUrlPrefixes.size()]));
		NetworkMgr.getInstance().startSync(playSelectionAPI);
	}

	private void responsePlayUrl(String videoId, String url) {
		if (url.startsWith("intent://" + WebVideoActivity.class.getName())) {

			Map<String, List<String>> params = NetworkUtils.getQueryParams(url);
			List<String> webUrl = params.get("url");
			// Needs both a "url" query value and a video id; the first "url" value becomes the
			// page WebVideoActivity opens, with the result coming back under
			// REQUEST_CODE_VIDEO_CALLBACK.
			if (webUrl != null && webUrl.size() > 0 && !TextUtils.isEmpty(videoId)) {
				int pageType = 1;
				Intent intent = new Intent(this, WebVideoActivity.class);
				intent.putExtra("videoId", videoId);
				intent.putExtra("videoPageUrl", webUrl.get(0));
				intent.putExtra("section", 0);
				intent.putExtra("seriesId", series.getId());
				intent.putExtra("seriesName", series.getName());
				intent.putExtra("type", pageType);
				startActivityForResult(intent, REQUEST_CODE_VIDEO_CALLBACK);
			} else {
				Toast.makeText(this, "片源载入失败...", Toast.LENGTH_LONG).show();
			}

			if (seriesView != null) {
				trackEvent(seriesView.getGAPrefix(), category + "_"
						+ "play_WebVideoPlayer");
			}
		} else if (url.startsWith("intent://"
				+ YoukuVideoPlayerActivity.class.getName())) {
			Intent intent = new Intent(this, YoukuVideoPlayerActivity.class);
			Map<String, List<String>> params = NetworkUtils.getQueryParams(url);
			// Only query keys with exactly one value are copied into extras; keys that repeat are
			// left out.
			for (Map.Entry<String, List<String>> pairs : params.entrySet()) {
				if (pairs.getValue().size() == 1) {
					intent.putExtra(pairs.getKey(), pairs.getValue().get(0));
				}
			}
			startActivity(intent);

			if (seriesView != null) {
				trackEvent(seriesView.getGAPrefix(),
						"playUrl_youkuVideoPlayer_" + url);
			}
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			// Plain web URLs open in a browser as text/html.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setDataAndType(Uri.parse(url), "text/html");
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(browserIntent);

			if (seriesView != null) {
				trackEvent(seriesView.getGAPrefix(), category + "_"
						+ "play_WebBrowser");
			}
		} else if (url.startsWith("intent://")) {
			// Same app-name parsing as in the play-selection filter, so the same name decides here
			// which launch path is taken.
			int lastPosition = url.indexOf('/', 9);
			if (lastPosition == -1) {
				lastPosition = url.length();
			}
			int query = url.indexOf('?', 9);
			if (query != -1 && query < lastPosition) {
				lastPosition = query;
			}

			String appName = url.substring(9, lastPosition);

			Map<String, List<String>> params = NetworkUtils.getQueryParams(url);
			// The app name is tried first as an intent action with the query values as extras,
			// then as a package opened with ACTION_VIEW and the optional "uri" value as data.
			if (ApplicationUtils.isIntentAvailable(getApplicationContext(),
					appName)) {
				Intent intent = new Intent(appName);
				for (Map.Entry<String, List<String>> pairs : params.entrySet()) {
					if (pairs.getValue().size() == 1) {
						intent.putExtra(pairs.getKey(), pairs.getValue().get(0));
					}
				}
				startActivity(intent);

				if (seriesView != null) {
					trackEvent(seriesView.getGAPrefix(), category
							+ "_" + "play_app");
				}
			} else if (ApplicationUtils.isPackageAvailable(
					getApplicationContext(), appName)) {
				Intent launchIntent = new Intent(Intent.ACTION_VIEW);
				launchIntent.setPackage(appName);
				List<String> uri = params.get("uri");
				if (uri != null && uri.size() > 0) {
					launchIntent.setData(Uri.parse(uri.get(0)));
				}
				// The launch is wrapped so a package with no matching activity only logs the error
				// instead of crashing the activity.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(launchIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}

				if (seriesView != null) {
					trackEvent(seriesView.getGAPrefix(), category
							+ "_" + "play_app");
				}
			} else {
				// With no app able to open the URL, the first install-config item whose prefix
				// matches offers its install URL; the play_app event is tracked whenever config
				// exists, matched or not.
				final AppInstallConfigItem[] configItems = PeachUtils
						.getAppInstallConfig(this);

				if (configItems != null) {
					for (final AppInstallConfigItem configItem : configItems) {
						if (url.startsWith(configItem.getUrlPrefix())) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									new ContextThemeWrapper(
											this,
											android.R.style.Theme_DeviceDefault_Dialog));
							alert.setTitle(configItem.getName());
							alert.setMessage(configItem.getMessage());

							alert.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(configItem
															.getInstallUrl()));
											startActivity(intent);
											if (seriesView != null) {
												trackEvent(
														seriesView
																.getGAPrefix(),
														category
																+ "_"
																+ "appInstall_ensure");
											}
										}
									});
							alert.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											if (seriesView != null) {
												trackEvent(
														seriesView
																.getGAPrefix(),
														category
																+ "_"
																+ "appInstall_cancel");
											}
										}
									});
							alert.show();
							break;
						}
					}

					if (seriesView != null) {
						trackEvent(seriesView.getGAPrefix(), category
								+ "_" + "play_app");
					}
				}
			}
		}
		// The watch is reported and the view is told the video was watched on every path,
		// including those that launched nothing.
		NetworkMgr.getInstance().startSync(new VideoWatchApi(videoId));

		if (seriesView != null) {
			seriesView.videoWatched(series, videoId);
		}
	}

	private void showLoadingNotification() {
		// Clears any earlier fade-out on the popup, starts the rotating spinner and hides Main
		// until hideLoadingNotification.
		findViewById(R.id.PopupLoadingNotification).setAnimation(null);
		findViewById(R.id.LoadingIndicator).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.rotate));
		findViewById(R.id.Main).setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets isRunning and shows the download popup over a hidden Main; hideProgressNotification
	 * undoes all of this.
	 */
	private void showProgressNotification() {
		isRunning = true;
		findViewById(R.id.DownPopupLoadingNotification).setVisibility(
				View.VISIBLE);
		findViewById(R.id.DownPopupLoadingNotification).setAnimation(null);
		findViewById(R.id.DownLoadingIndicator).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.rotate));
		findViewById(R.id.Main).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.DownPopText)).setText("正在添加下载任务...");
	}

	private void showSeries() {
		boolean found = false;
		// Every category tag is checked with no break, so a later matching tag replaces an earlier
		// one; with no match the TV-series view is used (pageType 3).
		List<Tag> categoryTags = series.getTagsOfType(Tag.TYPE_SERIES_CATEGORY);
		if (categoryTags != null) {
			for (Tag tag : categoryTags) {
				Log.i("suren", tag.getName());
				if ("综艺".equals(tag.getName())) {
					seriesView = new SeriesActivityVarietyView(this,
							(ViewGroup) findViewById(R.id.Main));
					found = true;
					pageType = 2;
				} else if ("电影".equals(tag.getName())) {
					seriesView = new SeriesActivityMovieView(this,
							(ViewGroup) findViewById(R.id.Main));
					found = true;
					pageType = 1;
				}
			}
		}

		if (!found) {
			seriesView = new SeriesActivityTVSeriesView(this,
					(ViewGroup) findViewById(R.id.Main));
			pageType = 3;
		}
		seriesView.showSeries(series);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void showWebView(String videoPageUrl) {
		// The page load is started here, and the settings, the AndroidUtils bridge and the client
		// below apply to this WebView for the rest of the download attempt.
		webView.loadUrl(videoPageUrl);
		webView.getSettings().setJavaScriptEnabled(true);
		// FROYO and newer use setPluginState; older versions use the boolean plugin switch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		else
			webView.getSettings().setPluginsEnabled(true);
		String databaseDir = getApplication().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(databaseDir);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings()
				.setUserAgentString(
						"Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		// A new handler object for each attempt starts with videoPlayerStarted false, so each
		// download attempt can add one task.
		webView.addJavascriptInterface(new JavaScriptHandler(),
				"AndroidUtils");
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the video page's own host loads here, where pages can reach AndroidUtils.
				String host = Uri.parse(url).getHost();
				if (host != null && host.equals(Uri.parse(videoPageUrl).getHost()))
					view.loadUrl(url);
				// Every navigation is reported as handled, so links to other hosts are dropped
				// without loading.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The parse script is run after every finished page, including pages reached
				// through same-host navigations.
				if (!TextUtils.isEmpty(parseScript))
					view.loadUrl("javascript:" + parseScript);
			}
		});
	}

	/**
	 * Exposed to page JavaScript as AndroidUtils; the injected parse script hands its result back
	 * through setResult.
	 */
	public class JavaScriptHandler {
		/**
		 * Set after the download service is started; later results for the same page are ignored,
		 * while failed results leave it false so a later call can still succeed.
		 */
		private boolean videoPlayerStarted = false;

		public JavaScriptHandler() {

		}

		@JavascriptInterface
		public void setResult(String result) {
			if (!videoPlayerStarted) {
				try {
					VideoPlayUrl url = DeserializerUtils.DEFAULT_OBJECT_MAPPER
							.readValue(result, VideoPlayUrl.class);
					// A result without a URL, or one that fails to parse, posts
					// MOVIE_TASK_ADD_FAILED; a URL builds a movie download record from the series,
					// movieDownInfo and the script page.
					if (url.getUrl() != null && !"".equals(url.getUrl())) {
						// 起动后台下载service
						VideoDownloadInfo videoDownloadInfo = new VideoDownloadInfo();

						videoDownloadInfo.setSeriesId(series.getId());
						videoDownloadInfo.setNumber(0);
						videoDownloadInfo.setSectionCount(url.getSectionCount());
						videoDownloadInfo.setSeriesName(series.getName());
						videoDownloadInfo.setUrl(url.getUrl());
						videoDownloadInfo.setVideoId(movieDownInfo
								.getVideoId());
						videoDownloadInfo.setType(VideoDownloadInfo.MOVIE);

						if (script != null) {
							videoDownloadInfo.setWebUrl(script
									.getVideoPageUrl());
						}
						// The service is addressed by action and pinned to this app's own package.
						Intent downloadIntent = new Intent(
								"tv.renvalio.android.peach.korean.download.service").setPackage(getPackageName());
						downloadIntent.putExtra("type", 2);
						downloadIntent.putExtra("videoDownloadInfo",
								videoDownloadInfo);
						startService(downloadIntent);
						videoPlayerStarted = true;

						handler.sendEmptyMessage(MOVIE_TASK_ADD_SUCCEEDED);

					} else {
						handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
					}
				} catch (JsonParseException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
				} catch (JsonMappingException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
				}

			}
		}

	}
}
