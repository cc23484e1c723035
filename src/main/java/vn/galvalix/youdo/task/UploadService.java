/*
 * Android started service that runs one video-plus-thumbnail upload at a time. onStartCommand
 * treats a non-empty "file" entry in the default SharedPreferences as a busy marker; when it is
 * empty, it stores the video path there, builds one notification and starts SendFileTask on the
 * thread pool. The task turns byte counts from ProgressListener callbacks into percentages and
 * pushes them to UploadActivity's circle view and to the notification. On completion it shows the
 * server message, clears the marker unless the result code is 1, and stops the service.
 */
package vn.galvalix.youdo.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.google.gson.Gson;

import java.io.File;

import retrofit.mime.TypedFile;

import vn.galvalix.youdo.R;
import vn.galvalix.youdo.http.UploadVideo;
import vn.galvalix.youdo.model.PostVideo;
import vn.galvalix.youdo.model.ResponseUpload;
import vn.galvalix.youdo.utils.CountingTypedFile;
import vn.galvalix.youdo.view.MainActivity;
import vn.galvalix.youdo.view.UploadActivity;

public class UploadService extends Service {
    private Intent intent;
    /**
     * Static handle to the running task, shared with other classes; it is set in onStartCommand
     * and reset to null in onPostExecute.
     */
    public static AsyncTask<String, Integer, ResponseUpload> uploadTask;
    //------------------------------------ create, destroy, start command -------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        Log.e("", "onDestroy");
    }

    /**
     * manager and builder are created in onStartCommand and reused by every SendFileTask callback,
     * so the task must not run before onStartCommand has set them.
     */
    private NotificationManager manager;
    private Notification.Builder builder;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.e("", "onStartCommand");
        this.intent = intent;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // an upload is already running when a file path is stored
        if (prefs.getString("file", "").length() > 0) {
            // A second start request while busy is dropped: its extras are never read, although
            // the intent field was already overwritten above.
            return START_STICKY_COMPATIBILITY;
        } else {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("file", intent.getStringExtra("KEY_VIDEO_PATH"));
            // commit writes synchronously, so the busy marker is in place before the task starts
            // and any later onStartCommand sees it.
            editor.commit();

            //  Notification
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new Notification.Builder(this);
            builder.setContentTitle("Upload").setContentText("Upload in progress...")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher);

            try {
                // A missing KEY_CAT_ID or KEY_USER_ID extra falls back to 0.
                uploadTask = new SendFileTask(intent.getStringExtra("KEY_DESCRIPTION"),
                        intent.getStringExtra("KEY_VIDEO_PATH"),
                        intent.getStringExtra("KEY_THUMB_PATH"),
                        intent.getLongExtra("KEY_CAT_ID", 0), intent.getStringExtra("KEY_TITLE"), intent.getLongExtra("KEY_USER_ID", 0));

                // The thread-pool executor lets the upload run in parallel rather than queueing
                // behind other AsyncTasks on the default serial executor.
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                ex.printStackTrace();
                stopSelf();
            }
        }
        return START_STICKY_COMPATIBILITY;
    }

    private void showToastMessage(String str) {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }

    private class SendFileTask extends AsyncTask<String, Integer, ResponseUpload> {

        private long totalSizeVideo;
        private long totalSizeThumb;
        private String description;
        private String videoPath;
        private String thumbPath;
        private long catId;
        private String title;
        /**
         * Read once, when the task is constructed, so progress always goes to the view that
         * UploadActivity held at that moment.
         */
        private CircleProgressView circleProgressView = UploadActivity.getCircleProgressView();
        private long userId;
        /**
         * Starting at -1 guarantees that the first published value, even 0, counts as a change and
         * is drawn.
         */
        private int lastProgress = -1;
        private ProgressListener listenerThumb;
        private ProgressListener listenerVideo;

        public SendFileTask(String description, String videoPath, String thumbPath, long catId, String title, long userId) {
            this.description = description;
            this.videoPath = videoPath;
            this.thumbPath = thumbPath;
            this.catId = catId;
            this.title = title;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            circleProgressView.setValue(0f);

            builder.setProgress(100, 0, false);
            builder.setContentText("Prepare...");

            // Every notify in this class uses id 0, so each update replaces the same notification
            // instead of adding a new one.
            manager.notify(0, builder.getNotification());
            lastProgress = -1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Redraws only when the whole percentage changes; for example, callbacks at 1000
            // through 1009 bytes of 100000 all give 1, so only the first one updates the view and
            // notification.
            if (lastProgress != values[0]) {
                lastProgress = values[0];
                circleProgressView.setValue(values[0]);
                builder.setProgress(100, lastProgress, false);
                manager.notify(0, builder.getNotification());
                super.onProgressUpdate(values);
            }
        }

        @Override
        protected ResponseUpload doInBackground(String... params) {
            // Runs off the main thread; the task is started without params, so all of its inputs
            // come from fields.
            File fileVideo = new File(videoPath);
            File fileThumb = new File(thumbPath);

            Log.e("after: ", fileVideo.getTotalSpace() + "");

            Log.e("before: ", fileVideo.getTotalSpace() + "");

            // This text only appears at the next notify, which happens in onProgressUpdate.
            builder.setContentText("Upload in progress...");
            totalSizeVideo = fileVideo.length();
            totalSizeThumb = fileThumb.length();
            Log.d("", String.format("Upload FileSize[%d]", totalSizeVideo));

            listenerVideo = new ProgressListener() {
                @Override
                public void transferred(long num) {
                    // The float division keeps the fraction: 2,500,000 of 10,000,000 bytes gives
                    // 0.25 * 100 = 25, whereas long division would give 0. With a zero-length
                    // file, the division gives Infinity (cast to Integer.MAX_VALUE) or NaN (cast
                    // to 0).
                    int percent = (int) ((float) num / totalSizeVideo * 100);
                    publishProgress(percent);
                }
            };
            // Both listeners feed the same 0–100 bar, so the bar shows whichever file reported
            // last.
            listenerThumb = new ProgressListener() {
                @Override
                public void transferred(long num) {
                    int percent = (int) ((float) num / totalSizeThumb * 100);
                    publishProgress(percent);
                }
            };

            TypedFile typedFileVideo = new TypedFile("application/octet-stream", fileVideo);
            TypedFile typedFileThumb = new TypedFile("application/octet-stream", fileThumb);
            PostVideo postVideo = new PostVideo();
            postVideo.setVidCategoryId(catId);
            postVideo.setVidDescription(description);
            postVideo.setVidName(title);
            // vid_thumbnail is a fixed literal, independent of thumbPath; the thumbnail file
            // itself is sent as ctf.
            postVideo.setVidThumbnail("http://www.upsieutoc.com/images/2015/08/19/so-tai-san-hang-tram-ty-dong-cua-ngoc-trinh-.jpg");

            postVideo.setVidUserId(userId);
            // Wrapping the thumbnail in CountingTypedFile is what lets its bytes reach
            // listenerThumb; the video's listener is passed to upload separately.
            CountingTypedFile ctf = new CountingTypedFile(typedFileThumb.mimeType(), typedFileThumb.file(), listenerThumb);
            // A blocking call; its result is handed to onPostExecute on the main thread.
            return UploadVideo.getInstant().upload(typedFileVideo, ctf, postVideo, listenerVideo);
        }

        @Override
        protected void onPostExecute(ResponseUpload result) {
            super.onPostExecute(result);
            UploadService.uploadTask = null;
            Log.e("", new Gson().toJson(result));
            builder.setContentText(result.getMessage());
            // Zero max and progress remove the progress bar from the notification.
            builder.setProgress(0, 0, false);
            builder.setWhen(System.currentTimeMillis());
            Intent notificationIntent = new Intent(UploadService.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
            // new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(UploadService.this, 0, notificationIntent, 0);
            builder.setContentTitle("Upload").setContentIntent(contentIntent);
            Notification n = builder.getNotification();
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            manager.notify(0, n);
            showToastMessage(result.getMessage());
            // The busy marker is cleared only when the code is not 1; with code 1, later
            // onStartCommand calls keep returning early.
            if (result.getCode()!=1) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UploadService.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("file", "");
                editor.commit();
            }
            cancel(true);
            UploadService.this.stopSelf();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            UploadVideo.destroy();
            builder.setProgress(0, 0, false);
            builder.setWhen(System.currentTimeMillis());
            Intent notificationIntent = new Intent(UploadService.this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(UploadService.this, 0, notificationIntent, 0);
            builder.setContentTitle("Upload").setContentText("Hủy tải lên").setContentIntent(contentIntent);
            Notification n = builder.getNotification();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            manager.notify(0, n);
        }
    }
}
