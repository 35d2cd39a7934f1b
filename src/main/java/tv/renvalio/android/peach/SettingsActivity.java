/*
 * Settings screen that shows a list of promoted apps and a feedback dialog. onCreate reads the
 * Umeng channel from manifest metadata, asks NetworkMgr to run a ConfigShowApi for
 * "promoted_apps", and registers this activity as a listener. onApiCallFinished fills the app list
 * from the response and then swaps the loading view for the main view. The feedback dialog sends
 * its text through a FeedbackApi. onDestroy removes the listener that onCreate added.
 */
package tv.renvalio.android.peach;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.api.FeedbackApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.peach.data.PeachPromotedApp;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

public class SettingsActivity extends BaseActivity implements
		NetworkMgr.OnApiCallFinishedListener {
	private static final String GA_PREFIX = "settings";

	private String channel;
	/**
	 * Holds the pending promoted-apps request. It is set to null once its response is handled, so
	 * any later response no longer matches it.
	 */
	private ConfigShowApi<PeachPromotedApp[]> configShowApi;

	/**
	 * Fades out the loading popup and fades in the main content, which is also made visible.
	 * setFillAfter keeps each view in its final animated state.
	 */
	private void hideLoadingNotification() {
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fade_out);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		this.findViewById(R.id.PopupLoadingNotification).setAnimation(anim);

		anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fade_in);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		this.findViewById(R.id.Main).setAnimation(anim);
		this.findViewById(R.id.Main).setVisibility(View.VISIBLE);
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		// The listener is registered on the shared NetworkMgr, so responses from other calls can
		// arrive here too. Only the response for this exact request object is handled.
		if (response.getApi() == this.configShowApi) {
			ConfigShowApi<?> api = (ConfigShowApi<?>) response.getApi();
			final String configId = api.getConfigId();

			if (configId.equals("promoted_apps")) {
				if (response.isSucceeded()) {
					ViewGroup container = (ViewGroup) this
							.findViewById(R.id.Apps);
					for (final PeachPromotedApp app : (PeachPromotedApp[]) response
							.getData()) {
						View element = getLayoutInflater().inflate(
								R.layout.featured_app_element, null);
						((TextView) element.findViewById(R.id.Title))
								.setText(app.getTitle());
						((TextView) element.findViewById(R.id.Desc))
								.setText(app.getDesc());
						ImageLoader.getInstance().displayImage(app.getIcon(),
								(ImageView) element.findViewById(R.id.Image));
						container.addView(element);

						// Each row's click handler captures its own app.
						element.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String url;
								// A channel-specific URL is used when the app defines one for this
								// build's channel; otherwise the default URL is used. An empty URL
								// opens nothing, but the click is still tracked.
								if (channel != null
										&& app.getUrls().containsKey(channel))
									url = app.getUrls().get(channel);
								else
									url = app.getUrl();
								if (url.length() > 0) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(url));
									startActivity(intent);
								}
								trackEvent(GA_PREFIX,
										"promotedApps_click_" + url);
							}
						});
					}

					trackEvent(GA_PREFIX, "promotedApps_show");
				}
			}

			// Cleanup runs whether or not the call succeeded, so a failed load still hides the
			// spinner and shows the page, just without app rows.
			this.configShowApi = null;
			this.hideLoadingNotification();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		try {
			ApplicationInfo appi = getPackageManager().getApplicationInfo(
					this.getPackageName(), PackageManager.GET_META_DATA);
			// String.valueOf turns a missing key into the text "null", not null. channel stays
			// null only if the lookup throws.
			channel = String.valueOf(appi.metaData.get("UMENG_CHANNEL"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		this.findViewById(R.id.BtnBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SettingsActivity.this.finish();
					}
				});

		this.findViewById(R.id.Feedback).setOnClickListener(
				new View.OnClickListener() {
					@SuppressLint("InlinedApi")
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(
								SettingsActivity.this,
								android.R.style.Theme_DeviceDefault_Dialog));
						final EditText editText = new EditText(
								SettingsActivity.this);
						editText.setGravity(Gravity.TOP);
						editText.setLines(3);
						alert.setTitle("反馈");
						alert.setView(editText);
						// Stays 0 in the signature line if the package lookup fails.
						int versionCode = 0;
						try {
							PackageInfo pinfo = getPackageManager()
									.getPackageInfo(
											SettingsActivity.this
													.getPackageName(), 0);
							versionCode = pinfo.versionCode;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						// The text is prefilled with two blank lines and then a signature of app
						// name, version and version code. Because of this, the empty check below
						// is hit only if the user deletes everything.
						editText.setText("\n\n来自 "
								+ getString(R.string.AppName) + " V"
								+ getString(R.string.AppVersion) + "("
								+ versionCode + ")");
						alert.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String feedback = editText.getText()
												.toString();
										// The soft keyboard is closed on both buttons, so it does
										// not stay open after the dialog goes away.
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(editText
												.getWindowToken(), 0);
										// An empty submission shows a prompt toast instead of
										// sending.
										if (feedback.length() > 0) {
											NetworkMgr
													.getInstance()
													.startSync(
															new FeedbackApi(
																	feedback));
											Toast.makeText(
													getApplicationContext(),
													"非常感谢您的反馈！",
													Toast.LENGTH_SHORT).show();
											dialog.dismiss();
										} else {
											Toast.makeText(
													getApplicationContext(),
													"请输入些内容吧！",
													Toast.LENGTH_SHORT).show();
										}
									}
								});
						alert.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(editText
												.getWindowToken(), 0);
										dialog.dismiss();
									}
								});
						alert.show();
						trackEvent(GA_PREFIX, "feedback");
					}
				});

		this.configShowApi = new ConfigShowApi<PeachPromotedApp[]>(
				PeachPromotedApp[].class, "promoted_apps");
		// The request is started before the listener is added in the next line.
		NetworkMgr.getInstance().startSync(configShowApi);
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

		trackPageView(GA_PREFIX);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener so that the NetworkMgr singleton no longer refers to this finished
		// activity.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
	}
}
