// Stand-in for Umeng's analytics SDK class com.umeng.analytics.MobclickAgent, which can't be had
// here: only the members the app calls. It reports nothing. Its online parameters, the answer of
// Umeng's server, come from the data file online-config.json beside it (the values the app's
// console would hold) and are kept in the app's preferences.
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class MobclickAgent {

    /** Where the stand-in's online parameters are read from, relative to the working directory. */
    private static final String ONLINE_CONFIG_FILE = "stubs/com/umeng/analytics/online-config.json";

    private static final String PREFERENCES = "umeng_online_config";

    private MobclickAgent() {
    }

    /** Would report uncaught errors; does nothing. */
    public static void onError(Context context) {
    }

    /** Would close the screen's session; does nothing. */
    public static void onPause(Context context) {
    }

    /** Would open the screen's session; does nothing. */
    public static void onResume(Context context) {
    }

    /**
     * Fetches the online parameters from the data file and keeps them, each as a string (a JSON
     * value that is not a string as its JSON text). Without the file, what was kept stays.
     */
    public static void updateOnlineConfig(Context context) {
        File file = new File(ONLINE_CONFIG_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            JsonNode params = new ObjectMapper().readTree(file);
            SharedPreferences.Editor editor = preferences(context).edit().clear();
            Iterator<Map.Entry<String, JsonNode>> it = params.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> param = it.next();
                JsonNode value = param.getValue();
                editor.putString(param.getKey(), value.isTextual() ? value.asText() : value.toString());
            }
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A kept online parameter, or "" for a key with no value, as the service gives. */
    public static String getConfigParams(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
