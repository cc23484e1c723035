/*
 * Prepares the Robolectric process so the app sees what a device would give it. start launches one
 * YouDoBackend for the whole run over a temporary storage folder and points the app at it through
 * a system property. It also signs the package, grants network permissions, puts analytics in
 * dry-run mode and clears static singletons, so each test begins with no login and no upload
 * running. The other helpers register a video file with the media store, the metadata retriever
 * and the player, pump the main looper until a condition holds, and read shown messages and
 * analytics hits back.
 */
package vn.galvalix.youdo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.YouDoBackend;
import vn.galvalix.youdo.http.APIAuthen;
import vn.galvalix.youdo.http.UploadVideo;
import vn.galvalix.youdo.task.UploadService;
import vn.galvalix.youdo.utils.PreferenceUtils;

/**
 * The host's part, as a device and the outside world give it to the app: a signed package with
 * its install-time permissions, the backend stand-in on this machine, a Facebook account, media
 * files with their metadata, and a fresh process for each run.
 */
public final class Host {
    /**
     * The content authority the registered provider answers for; addVideo returns URIs under it.
     */
    public static final String MEDIA_AUTHORITY = "host.media";
    /**
     * The backend's storage folder, which tests list to find what an upload stored.
     */
    public static Path storage;
    /**
     * Kept across calls, so the backend is started once and reused by every later start.
     */
    private static String backendUrl;

    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (backendUrl == null) {
            storage = Files.createTempDirectory("youdo-backend");
            YouDoBackend backend = new YouDoBackend(0, storage, Paths.get("stubs/categories.txt"));
            // The URL is built from the port that start returns, so nothing depends on a fixed
            // port.
            backendUrl = "http://localhost:" + backend.start() + "/";
        }
        // Set on every call, since UploadVideo and APIAuthen read the property whenever an
        // instance is built.
        System.setProperty("youdo.backend", backendUrl);
        System.setProperty("youdo.fb.profile", "stubs/fb-profile.json");
        // Edits the package info Robolectric keeps, so a lookup of the app's own package reports a
        // signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // Grants the network permissions a manifest would give at install time.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // Hits are logged, never sent off this machine.
        GoogleAnalytics.getInstance(app).setDryRun(true);
        // Makes GAv4 messages visible to ShadowLog, so that analyticsHit can find them.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        // Clears singletons left by an earlier test in the same process. Reflection is needed
        // because these fields are private.
        setStatic(PreferenceUtils.class, "instant", null);
        setStatic(AccessToken.class, "current", null);
        setStatic(APIAuthen.class, "instant", null);
        setStatic(UploadService.class, "uploadTask", null);
        // UploadVideo has its own reset, and it also makes the next instance read the backend
        // property set above.
        UploadVideo.destroy();
        return app;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField only sees fields declared on type itself, not inherited ones; an
        // unknown name throws.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A 320x240 video of 2 s on external storage, known to the media store and the player. */
    public static Uri addVideo(String name, Bitmap frame) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // 64 KB of zero bytes. Only the file's path and existence matter to the shadows registered
        // below by that path.
        Files.write(file.toPath(), new byte[64 * 1024]);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is registered at 1000000 microseconds, the 1 s mark of the 2000 ms video.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, frame);
        // The player's info is keyed by the file: data source; the MediaInfo gives a 2000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:" + path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A new provider is registered on every call. Each one resolves any name in the same
        // folder, so URIs from earlier calls still resolve.
        ShadowContentResolver.registerProviderInternal(MEDIA_AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
                // Answers with the _data column a media store cursor carries: the URI's last
                // segment taken as a file in this folder. A URI ending in video/upload.mp4 gives
                // the upload.mp4 written above.
                cursor.addRow(new Object[]{new File(file.getParentFile(), uri.getLastPathSegment()).getAbsolutePath()});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                // Every URI reports video/mp4, whatever it names.
                return "video/mp4";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        return Uri.parse("content://" + MEDIA_AUTHORITY + "/video/" + name);
    }

    /** Runs the main looper, with the clock going on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 15 s wall-clock limit, after which the wait fails the test.
        long end = System.currentTimeMillis() + 15000;
        // Runs pending main-thread work once, even when the condition already holds.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeps in real time so background threads can progress, then advances the looper
            // clock 20 ms so delayed main-thread messages come due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The message shown over the top of the activity's content, or null. */
    public static String shownMessage(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Takes the content view's last child, where an overlay added on top of the layout sits;
        // any other view type gives null. With no children the index is -1, getChildAt returns
        // null, and so does this method.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    /** Whether Google Analytics took a hit with all these parameters. */
    public static boolean analyticsHit(String... parameters) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // A log line matches only if it is a dry-run hit and contains every parameter. With no
            // parameters, any hit matches.
            boolean all = item.msg.contains("Would have sent hit");
            for (String parameter : parameters) {
                all &= item.msg.contains(parameter);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
