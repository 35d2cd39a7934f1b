// Stand-in for Umeng's update SDK class com.umeng.update.UmengUpdateAgent, which can't be had
// here. It checks for no update: only the members the app calls.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    private UmengUpdateAgent() {
    }

    /** Would ask the service for a newer version; does nothing. */
    public static void update(Context context) {
    }
}
