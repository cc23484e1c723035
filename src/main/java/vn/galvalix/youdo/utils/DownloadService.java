/*
 * Downloads the file at a URL passed in the start intent into a folder named after the package on
 * external storage, and shows percentage progress in one notification. onStartCommand sets up the
 * NotificationManager and the builder, then hands the URL to a Downloader AsyncTask. The task
 * updates the notification on the main thread before, during and after the background copy, then
 * stops the service. Each start makes a new task, and every task writes to the same builder,
 * manager and notification id.
 */
package vn.galvalix.youdo.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import vn.galvalix.youdo.R;

/**
 * Calling build() on Notification.Builder needs API 16.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DownloadService extends Service {
    /**
     * Shared with Downloader. Every start rebuilds it, and all updates go to notification id 0.
     */
    private Notification.Builder builder;
    /**
     * Set in onStartCommand before any Downloader exists, so the task's callbacks always find it.
     */
    private NotificationManager manager;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service only runs when started, never when bound.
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
        Log.e("", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("", "onStartCommand");
        // A sticky restart after the process died brings no intent, so there is no URL to fetch.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Both fields must be set before execute, because execute calls onPreExecute at once on
        // this thread, and onPreExecute uses them.
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Notification.Builder(this).setContentTitle("Download")
                .setContentText("Download in progress").setSmallIcon(R.drawable.btn_upload);
        // The URL is read from the extra whose key is the empty string.
        new Downloader(intent.getStringExtra("")).execute();
        // Service's default return asks the system to restart the service after its process dies.
        // Such a restart brings the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    private class Downloader extends AsyncTask<Void, Integer, Integer> {

        private String url;

        public Downloader(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress is a percentage out of 100.
            builder.setProgress(100, 0, false);
            // Posts the notification at 0% before the background copy begins.
            manager.notify(0, builder.build());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value is read, because every publishProgress call passes exactly one.
            builder.setProgress(100, values[0], false);
            manager.notify(0, builder.build());
            super.onProgressUpdate(values);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                URL url = new URL(this.url);
                URLConnection conection = url.openConnection();
                conection.connect();
                // Reads -1 when the server reports no length, which turns progress off in the loop
                // below.
                int lenghtOfFile = conection.getContentLength();

                // Content is read from a second stream opened on the URL. The connection above
                // only supplies the length.
                inputStream = new BufferedInputStream(url.openStream(), 8192);
                // The file name is the last piece of the URL split on the separator: a URL ending
                // in img/cat.jpg saves as cat.jpg. split drops trailing empty pieces, so len is 0
                // only for a URL made of separators alone, and then dlfile.jpg is used.
                String[] split = this.url.split(File.separator);
                int len = split.length;

                String fileName;
                if (len > 0)
                    fileName = split[len - 1];
                else
                    fileName = "dlfile.jpg";

                // Saved as external storage/package name/file name. An existing file is
                // overwritten.
                File f = new File(Environment.getExternalStorageDirectory()
                        + File.separator + getPackageName() + File.separator
                        + fileName);

                // mkdirs creates the package folder on first use. When the file already exists,
                // FileOutputStream truncates it.
                if (!f.exists()) {
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                }

                outputStream = new FileOutputStream(f);

                // Copies in 1 KB reads. total accumulates the bytes so far for the percentage.
                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // Percentage of the reported length, capped at 100. For example, 512 of 2048
                    // bytes gives 25. Without a reported length no progress is shown.
                    if (lenghtOfFile > 0)
                        publishProgress(Math.min((int) (((total * 100) / lenghtOfFile)), 100));
                    outputStream.write(data, 0, count);
                }

                outputStream.flush();
            } catch (Exception e) {
                // Errors are logged, and onPostExecute reports the failure.
                Log.e("Error: ", e.getMessage());
                return -1;
            } finally {
                // Streams are closed on success and on failure alike. A close error is only logged
                // and does not change the returned result.
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    Log.e("Error: ", e.getMessage());
                }
            }
            // 0 means success; onPostExecute only looks at the sign.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground and swaps the text for the final state.
            builder.setContentText(result < 0 ? "Download failed" : "Download complete");
            // A max of 0 removes the progress bar from the notification.
            builder.setProgress(0, 0, false);

            manager.notify(0, builder.build());

            // Ends the service once the notification shows how the download finished.
            stopSelf();
        }
    }
}
