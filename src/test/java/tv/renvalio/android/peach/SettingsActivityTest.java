/*
 * Checks the settings screen as home opens it, covering the promoted app list and the feedback
 * dialog. The setup builds HomeActivity, clicks its settings button and checks that the started
 * intent targets SettingsActivity, then builds that activity from the same intent. sendFeedback
 * opens the dialog, checks the prefilled signature, replaces the text and confirms, then runs the
 * looper briefly so the toast and any request can follow.
 */
package tv.renvalio.android.peach;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.AppTestSupport.idle;
import static tv.renvalio.android.AppTestSupport.settle;
import static tv.renvalio.android.AppTestSupport.waitFor;

/** Settings, opened from home's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;

    @Before
    public void openFromHome() throws Exception {
        AppTestSupport.freshProcessWithPortal();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        home.findViewById(R.id.BtnSettings).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the intent home sent means the screen gets whatever extras home puts
        // there.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Opens the feedback dialog, types the text and confirms. */
    private void sendFeedback(String text) {
        settings.findViewById(R.id.Feedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        // The edit box starts with a signature naming the app, which typing replaces entirely.
        assertTrue(edit.getText().toString().contains("来自 " + settings.getString(R.string.AppName)));
        edit.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is run briefly so the toast and the background send that the confirm starts
        // have a chance to happen.
        idle(100);
    }

    @Test
    public void promotedAppsAreListedAndOpenTheirUrlAndFeedbackReachesThePortal() {
        ViewGroup apps = (ViewGroup) settings.findViewById(R.id.Apps);
        // Apps load asynchronously, so the list is awaited until both portal entries are shown.
        waitFor("promoted apps", () -> apps.getChildCount() == 2);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.Main).getVisibility());
        View first = apps.getChildAt(0);
        assertEquals("渡口播放器", ((TextView) first.findViewById(R.id.Title)).getText().toString());
        assertEquals("支持更多格式的本地播放器", ((TextView) first.findViewById(R.id.Desc)).getText().toString());
        // Icons load after the rows appear, so the drawable is awaited separately.
        waitFor("icon", () -> ((ImageView) first.findViewById(R.id.Image)).getDrawable() != null);
        first.performClick();
        assertEquals("http://www.video-portal.example/app/ferryplayer/?from=default",
                shadowOf(settings).getNextStartedActivity().getDataString());
        apps.getChildAt(1).performClick();
        assertEquals("http://www.video-portal.example/app/us-drama/",
                shadowOf(settings).getNextStartedActivity().getDataString());

        sendFeedback("画质很好，希望多些综艺");
        assertEquals("非常感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        // The toast shows before the request lands, so the portal's record is awaited.
        waitFor("feedback at the portal", () -> PortalServer.feedback().contains("画质很好，希望多些综艺"));
    }

    @Test
    public void emptyFeedbackIsRefused() {
        sendFeedback("");
        assertEquals("请输入些内容吧！", ShadowToast.getTextOfLatestToast());
        // After half a second with no feedback request, the empty text is known to have been
        // stopped on the device.
        settle(500);
        assertTrue(PortalServer.requests().stream().noneMatch(r -> r.contains("/feedback")));
    }
}
