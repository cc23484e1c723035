/*
 * Boots the app in Robolectric from the launcher intent the package manager resolves, then waits
 * until the category spinner has been filled from the backend. It prints whether the login panel
 * and upload form are visible and lists the category names, then renders the window's decor view
 * to a PNG.
 */
package vn.galvalix.youdo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start (not part of the test run): launches the app as Android does, through the manifest's
 * launcher intent, with Robolectric as its host and the backend stand-in on this machine; prints
 * what the screen shows and saves it as target/youdo-start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = Host.start();
        // Resolving the launcher intent keeps the started screen in step with the manifest, not
        // with a class named here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and visible, so its
        // views are laid out before they are read.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        Spinner categories = (Spinner) activity.findViewById(R.id.sp_cat);
        // Categories load off the main thread; waitFor pumps the looper until the adapter holds
        // more than one item.
        Host.waitFor(() -> categories.getAdapter().getCount() > 1);

        System.out.println("Started " + screen.getSimpleName());
        System.out.println("Login panel shown: " + (activity.findViewById(R.id.rl_login).getVisibility() == View.VISIBLE));
        System.out.println("Upload form shown: " + (activity.findViewById(R.id.sv_upload).getVisibility() == View.VISIBLE));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            // Joins the adapter's items with commas, using each item's toString.
            names.append(i == 0 ? "" : ", ").append(categories.getAdapter().getItem(i));
        }
        System.out.println("Categories: " + names);

        View window = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view, so the capture covers the whole window.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The target folder must already exist; the file is overwritten on each run.
        try (FileOutputStream out = new FileOutputStream("target/youdo-start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/youdo-start.png");
    }
}
