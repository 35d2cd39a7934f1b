/*
 * Starts the app as a device launcher would and reports what appears on screen. The activity class
 * is read from the manifest's launch intent, not named, so whatever the manifest marks as launcher
 * is what runs. After a fixed settle the decor view's visible texts are printed, the view is drawn
 * into a bitmap and saved, and the portal server is stopped at the end.
 */
package tv.renvalio.android.peach;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import tv.renvalio.android.AppTestSupport;
import tv.renvalio.portal.PortalServer;

/**
 * The start command (see README): does the host's part only. It starts the portal stand-in,
 * launches the manifest's launcher activity, runs the main looper for a few seconds, prints the
 * texts of the visible views top to bottom and writes a screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class HomeScreenExample {

    @Test
    public void run() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppTestSupport.freshProcessWithPortal();
        // setup runs the full create-to-visible sequence so the views are laid out before texts
        // are read.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup().get();
        AppTestSupport.settle(4000);

        View root = activity.getWindow().getDecorView();
        for (String line : AppTestSupport.visibleTexts(root)) {
            System.out.println(line);
        }

        // The bitmap takes the decor view's size from the 480x800 dp qualifiers; native graphics
        // mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Stops the server so it does not outlive the run.
        PortalServer.stop();
    }
}
