// Stand-in for Umeng's analytics SDK class com.umeng.analytics.MobclickAgent, which can't be had
// here. It reports nothing and holds no online configuration: only the members the app calls.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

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

    /** Would fetch the online configuration; there is none to fetch. */
    public static void updateOnlineConfig(Context context) {
    }

    /**
     * An online configuration value. Nothing is configured, so every key gives "", as the
     * service gives for a key it doesn't know.
     */
    public static String getConfigParams(Context context, String key) {
        return "";
    }
}
