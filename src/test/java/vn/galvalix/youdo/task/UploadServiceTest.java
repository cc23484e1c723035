/*
 * Checks UploadService from start to finish against the backend that Host starts. Each test logs
 * in, fills the upload form, picks a video and takes the intent the activity would start the
 * service with. runService starts the service and waits until its static uploadTask is cleared.
 * The tests then read what the backend stored, the notification at id 0, the latest toast, the
 * preference named file, and the state of the activity and its progress dialog.
 */
package vn.galvalix.youdo.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import vn.galvalix.youdo.Host;
import vn.galvalix.youdo.R;
import vn.galvalix.youdo.http.UploadVideo;
import vn.galvalix.youdo.view.MainActivity;
import vn.galvalix.youdo.view.UploadActivity;
import vn.galvalix.youdo.view.UploadActivityTest;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private Application app;
    private UploadActivity activity;
    /**
     * The service intent captured from UploadActivityTest.startUpload; a test may add or replace
     * extras on it.
     */
    private Intent upload;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // The helpers are shared with UploadActivityTest, so this setup follows the same screen
        // flow that test drives.
        activity = UploadActivityTest.open(null);
        UploadActivityTest.login(activity);
        UploadActivityTest.fillForm(activity);
        UploadActivityTest.pickVideo(activity, "upload.mp4");
        upload = UploadActivityTest.startUpload(activity);
    }

    private void runService(Intent intent) throws Exception {
        Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
        // uploadTask is non-null while an upload runs, so a null value means the work finished or
        // never began.
        Host.waitFor(() -> UploadService.uploadTask == null);
    }

    private Notification notification() {
        // Notification id 0 is the one these assertions expect the service to post; the result is
        // null when nothing was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static String text(Notification notification) {
        // valueOf turns a missing text into the string null instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String guard() {
        // Reads the default SharedPreferences key file; after a successful upload it holds the
        // uploaded video's path.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("file", "");
    }

    @Test
    public void uploadSendsTheFormAndResetsTheScreen() throws Exception {
        // Counts the backend folders beforehand, so that only folders from this upload are picked
        // below.
        int before = Host.storage.toFile().list().length;
        Dialog progress = ShadowDialog.getLatestDialog();
        runService(upload);

        // Keeps folders whose numeric name is greater than the earlier count; exactly one must
        // appear.
        File[] uploads = Host.storage.toFile().listFiles((dir, name) -> Integer.parseInt(name) > before);
        assertEquals(1, uploads.length);
        Path folder = uploads[0].toPath();
        // The stored video must equal the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(upload.getStringExtra("KEY_VIDEO_PATH")).toPath()),
                Files.readAllBytes(folder.resolve("video-upload.mp4")));
        assertTrue(Files.size(folder.resolve("thumbnail-youdo_thumb.png")) > 0);
        String post = new String(Files.readAllBytes(folder.resolve("post.json")));
        // post.json must carry the form's title, description and category id 2 under the backend's
        // field names.
        assertTrue(post.contains("\"vid_name\":\"My title\"") && post.contains("\"vid_description\":\"My description\"")
                && post.contains("\"vid_category_id\":2"));

        // The same outcome text reaches both the notification and a toast.
        assertEquals("Uploaded \"My title\"", text(notification()));
        assertEquals("Uploaded \"My title\"", ShadowToast.getTextOfLatestToast());
        // After a success the key keeps the uploaded path. In the refused case below it is cleared
        // instead.
        assertEquals(upload.getStringExtra("KEY_VIDEO_PATH"), guard());
        // The progress dialog shown when the upload started has been dismissed.
        assertFalse(progress.isShowing());
        assertTrue(activity.isFinishing());
        // The screen resets by starting a new UploadActivity and finishing the old one.
        assertEquals(UploadActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedUploadNotificationOpensMainActivity() throws Exception {
        runService(upload);
        // getSavedIntent gives the intent wrapped inside the notification's PendingIntent.
        Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // Opening that intent lands on the upload form, since MainActivity is the upload screen.
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.sv_upload).getVisibility());
    }

    @Test
    public void refusedUploadShowsTheReasonAndClearsTheGuard() throws Exception {
        // Category 99 makes the backend refuse the post, and its message is passed on unchanged.
        runService(upload.putExtra("KEY_CAT_ID", 99L));
        assertEquals("Unknown category", text(notification()));
        assertEquals("Unknown category", ShadowToast.getTextOfLatestToast());
        assertEquals("", guard());
    }

    @Test
    public void secondUploadWaitsForTheGuard() throws Exception {
        // A different path already stored under file makes the service start no task and post no
        // notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("file", "/other.mp4").commit();
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        assertNull(UploadService.uploadTask);
        assertNull(notification());
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        // The paused executor holds the AsyncTask's background work, so the cancel lands while the
        // upload is still pending.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Clicks the cancel button in the upload's progress dialog.
        progress.findViewById(R.id.btn_cancel).performClick();
        // Runs the main-thread work that the click queued.
        shadowOf(Looper.getMainLooper()).idle();

        // The task stays referenced but is marked cancelled. The service is stopped, the dialog is
        // closed, and the notification shows the cancel text.
        assertTrue(UploadService.uploadTask.isCancelled());
        assertEquals(upload.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertFalse(progress.isShowing());
        assertEquals("Hủy tải lên", text(notification()));
        // Cancelling also drops UploadVideo's shared instance, so the next upload starts with a
        // new one.
        java.lang.reflect.Field instant = UploadVideo.class.getDeclaredField("instant");
        instant.setAccessible(true);
        assertNull(instant.get(null));
        // Lets the held background work run after the checks, so it does not spill into the next
        // test.
        executor.runAll();
    }
}
