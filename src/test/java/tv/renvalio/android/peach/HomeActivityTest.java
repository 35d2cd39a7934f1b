/*
 * Checks that the manifest's launcher intent resolves to HomeActivity and that, after a full
 * setup, its series list is on screen wrapped by exactly one header and one footer view.
 */
package tv.renvalio.android.peach;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherIntentStartsHomeWithItsList() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());

        // setup runs create, start, resume and makes the activity visible, which isShown needs to
        // be true.
        Activity activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.List);
        assertNotNull(list);
        assertTrue(list.isShown());
        // The banner header and the loading footer wrap the series rows.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
    }
}
