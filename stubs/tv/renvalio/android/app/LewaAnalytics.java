// Stand-in for the Lewa analytics SDK class LewaAnalytics (BaseActivity uses it unqualified, so it
// sits in tv.renvalio.android.app), which can't be had here. It reports nothing: only the members
// the app calls.
package tv.renvalio.android.app;

import android.content.Context;

import java.util.Map;

public class LewaAnalytics {

    private LewaAnalytics() {
    }

    /** Would report the event; does nothing. */
    public static void onEvent(Context context, String eventId) {
    }

    /** Would report the event with its attributes; does nothing. */
    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }

    /** Would report the event with its label; does nothing. */
    public static void onEvent(Context context, String eventId, String label) {
    }
}
