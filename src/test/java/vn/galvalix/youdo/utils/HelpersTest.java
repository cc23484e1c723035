/*
 * Checks four helpers against a plain activity: preference storage, analytics hits, replacing a
 * built-in typeface and Picasso image loading. Each test builds a fresh resumed activity after
 * Host.start(), so the helpers get a real context. Results that arrive later, such as analytics
 * hits and image callbacks, are polled with Host.waitFor.
 */
package vn.galvalix.youdo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import vn.galvalix.youdo.Host;
import vn.galvalix.youdo.R;

/** PreferenceUtils, GAUtils, FontsOverride and PicassoImageLoader. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void preferencesHoldGsonJsonAndEmptyWhenMissing() {
        PreferenceUtils.getInstant(activity).putData("KEY", "abc");
        // Values are stored as Gson JSON, so the string abc comes back quoted. A key never written
        // reads as an empty string, not null.
        assertEquals("\"abc\"", PreferenceUtils.getInstant(activity).getData("KEY"));
        assertEquals("", PreferenceUtils.getInstant(activity).getData("MISSING"));
    }

    @Test
    public void analyticsTakesTheScreenViewAndEvents() throws Exception {
        GAUtils gaUtils = new GAUtils(activity, "HelpersScreen");
        gaUtils.start();
        gaUtils.sendEvent();
        gaUtils.stop();
        // Each hit is matched by its parameters: t is the hit type and cd the screen name given to
        // the constructor. ec, ea and el are the fixed category, action and label that sendEvent
        // sends.
        Host.waitFor(() -> Host.analyticsHit("t=screenview", "cd=HelpersScreen"));
        Host.waitFor(() -> Host.analyticsHit("t=event", "ec=Share", "ea=click", "el=submit"));
    }

    @Test
    public void defaultFontIsReplacedFromAssets() {
        Typeface before = Typeface.MONOSPACE;
        FontsOverride.setDefaultFont(activity, "MONOSPACE", "fonts/NimbusSans-Regular.otf");
        // setDefaultFont swaps the static Typeface.MONOSPACE field itself, so the reference
        // changes.
        assertNotSame(before, Typeface.MONOSPACE);
        // The static field lives for the whole test JVM, so the original is put back for later
        // tests.
        FontsOverride.replaceFont("MONOSPACE", before);
    }

    @Test
    public void imagesLoadWithTheirDefaults() throws Exception {
        ImageView view = new ImageView(activity);
        PicassoImageLoader.displayImage(null, view);
        // A null URL shows the default drawable at once, without waiting for a callback.
        assertEquals(R.drawable.bg_video_sample, shadowOf(view.getDrawable()).getCreatedFromResId());

        File image = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (String url : new String[]{"file://" + image.getPath(), "assets://images/android-logo-mask.png"}) {
            AtomicReference<String> outcome = new AtomicReference<>();
            PicassoImageLoader.displayImage(url, view, R.drawable.bg_video_sample, R.drawable.bg_video_sample,
                    R.drawable.bg_video_sample, new Callback() {
                public void onSuccess() {
                    outcome.set("loaded");
                }

                public void onError() {
                    outcome.set("error");
                }
            });
            Host.waitFor(() -> outcome.get() != null);
            // The URL is the failure message, so a failing run names the scheme that did not load.
            assertEquals(url, "loaded", outcome.get());
        }

        // A blank URL with no target only has to return without throwing.
        PicassoImageLoader.loadImage(activity, " ");
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        PicassoImageLoader.loadImage(activity, "file://" + image.getPath(), new Target() {
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                loaded.set(bitmap);
            }

            public void onBitmapFailed(Drawable errorDrawable) {
            }

            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
        Host.waitFor(() -> loaded.get() != null);
        // Width 40 matches the file written above, so the bitmap arrives at its own size.
        assertEquals(40, loaded.get().getWidth());
    }
}
