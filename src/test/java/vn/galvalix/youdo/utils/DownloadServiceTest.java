/*
 * Runs the download service against the test backend and checks two things: what it reports
 * through its notification, and whether it stops itself. Each test goes through download(), which
 * starts the service with a backend URL. It then polls the shadowed notification manager until
 * notification 0 carries the expected text, and checks the final state.
 */
package vn.galvalix.youdo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import vn.galvalix.youdo.Host;

/** utils.DownloadService downloads the URL it is given. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** Downloads the backend's path and waits until the notification shows the given text. */
    private static void download(String path, String text) throws Exception {
        NotificationManager manager = (NotificationManager) Host.start().getSystemService(Context.NOTIFICATION_SERVICE);
        // This is plain concatenation, so the youdo.backend property must end with a slash for
        // path to become its last segment.
        String url = System.getProperty("youdo.backend") + path;
        DownloadService service = Robolectric.buildService(DownloadService.class, new Intent().putExtra("", url))
                .create().startCommand(0, 1).get();
        // String.valueOf turns a missing text into "null" instead of throwing, so the poll keeps
        // waiting until the text matches.
        Host.waitFor(() -> shadowOf(manager).getNotification(0) != null && text.equals(
                String.valueOf(shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        // A maximum of 0 means the final notification carries no progress bar. A missing extra
        // also reads as 0.
        assertEquals(0, shadowOf(manager).getNotification(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void downloadSavesTheFileAndSaysSoWhenComplete() throws Exception {
        download("categories", "Download complete");
        File saved = new File(Environment.getExternalStorageDirectory(), "vn.galvalix.youdo/categories");
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("\"name\":\"Music\""));
    }

    @Test
    public void failedDownloadSaysSoAndARestartWithoutIntentStops() throws Exception {
        download("missing", "Download failed");
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        // A restart with no intent, flagged as a retry, carries no URL; the service must still
        // stop itself.
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
