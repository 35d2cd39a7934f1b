package tv.renvalio.android.peach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.AppInstallConfigItem;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.peterson.misc.ApplicationUtils;
import tv.renvalio.peterson.network.NetworkUtils;

public class PeachUtils {
	public static boolean appIsInstalled(Context context, String packageName) {
		boolean ret = false;

		try {
			// getPackageInfo throws NameNotFoundException for a missing package, so the line that
			// sets ret to true is reached only when the package exists.
			context.getPackageManager().getPackageInfo(packageName, 0);
			ret = true;
		} catch (PackageManager.NameNotFoundException e) {}

		return ret;
	}

	public static List<String> checkInstalledAppsByUmengConfiguration(Context context) {
		String checkListRaw = MobclickAgent.getConfigParams(context, Config.UMENG_KEY_INSTALLED_APPS_CHECKING_LIST);
		// The config value is a comma-separated list. An entry is kept when either
		// ApplicationUtils check accepts it, whether it resolves as an intent action or as a
		// package name.
		String[] checkList = checkListRaw.split(",");
		List<String> ret = new ArrayList<String>();
		for (String appName: checkList) {
			if (ApplicationUtils.isIntentAvailable(context, appName) || ApplicationUtils.isPackageAvailable(context, appName))
				ret.add(appName);
		}

		return ret;
	}

	public static AppInstallConfigItem[] getAppInstallConfig(final Context context) {
		String raw = MobclickAgent.getConfigParams(context.getApplicationContext(), Config.UMENG_KEY_APP_INSTALL_CONFIG);
		AppInstallConfigItem[] ret = null;
		try {
			// The config value is parsed as a JSON array of items. Any parse or read failure
			// leaves ret null, and openUrl treats null as having no install config.
			ret = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(raw, AppInstallConfigItem[].class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static Intent getIntentFromUrl(final Context context, final String url) {
		Intent ret = null;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			ret = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (url.startsWith("intent://")) {
			// intent://<activity class, intent action or package name>[/...][?params]
			int pos = url.indexOf('/', 9);
			if (-1 == pos) pos = url.length();
			int query = url.indexOf('?', 9);
			if (-1 != query && query < pos) pos = query;
			String appName = url.substring(9, pos);
			Map<String, List<String>> params = NetworkUtils.getQueryParams(url);
			// A name under this class's package is loaded as a class. An intent is made only for a
			// BaseActivity subclass; any other class leaves ret null.
			if (appName.startsWith(PeachUtils.class.getPackage().getName())) {
				try {
					Class<?> clz = Class.forName(appName);
					if (BaseActivity.class.isAssignableFrom(clz)) {
						ret = new Intent(context, clz);
						Iterator<Map.Entry<String, List<String>>> it = params.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, List<String>> pairs = it.next();
							// Only query keys with exactly one value become string extras; keys
							// that repeat are dropped.
							if (pairs.getValue().size() == 1)
								ret.putExtra(pairs.getKey(), pairs.getValue().get(0));
						}
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else if (ApplicationUtils.isIntentAvailable(context, appName)) {
				ret = new Intent(appName);
				Iterator<Map.Entry<String, List<String>>> it = params.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, List<String>> pairs = it.next();
					if (pairs.getValue().size() == 1)
						ret.putExtra(pairs.getKey(), pairs.getValue().get(0));
				}
			} else if (ApplicationUtils.isPackageAvailable(context, appName)) {
				// The target is an installed package, so the view intent is pinned to it. Its data
				// comes from the first "uri" query value, and NEW_TASK is set on it.
				ret = new Intent(Intent.ACTION_VIEW);
				ret.setPackage(appName);
				List<String> uriValues = params.get("uri");
				if (uriValues != null && uriValues.size() > 0)
					ret.setData(Uri.parse(uriValues.get(0)));
				ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		return ret;
	}

	@SuppressLint("InlinedApi")
	public static void openUrl(final Activity activity, final String url) {
		// The application context is passed so that intent resolution does not hold on to the
		// activity.
		Intent intent = getIntentFromUrl(activity.getApplicationContext(), url);
		if (intent != null)
			activity.startActivity(intent);
		else {
			AppInstallConfigItem[] configItems = getAppInstallConfig(activity);
			if (configItems != null) {
				for (final AppInstallConfigItem configItem : configItems) {
					// The first config entry whose prefix matches the URL shows the dialog, and
					// the return skips the rest. If no entry matches, or the config is null, the
					// call does nothing.
					if (url.startsWith(configItem.getUrlPrefix())) {
						AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Dialog));
						alert.setTitle(configItem.getName());
						alert.setMessage(configItem.getMessage());
						alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent detailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(configItem.getInstallUrl()));
								activity.startActivity(detailIntent);
							}
						});
						alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						alert.show();
						return;
					}
				}
			}
		}
	}
}
