/*
 * Static helpers for media temp files, date and distance text, location lookup, error text and
 * Retrofit response bodies. The bitmap and video helpers use fixed file names under a
 * package-named folder on external storage, so each call reuses the same path. getBodyString
 * relies on readBodyToBytesIfNecessary, streamToBytes and replaceResponseBody to buffer a streamed
 * body in memory before decoding it.
 */
package vn.galvalix.youdo.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import retrofit.client.Response;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class Util {
    /**
     * Chunk size used by streamToBytes.
     */
    private static final int BUFFER_SIZE = 4096;
    private static final String TAG = "GateMe";
    /**
     * Fixed names mean each write replaces the previous temp file.
     */
    private static String fileImgTemp = "youdo_thumb.png";
    private static String fileVideoTemp = "youdo_video.mp4";

    /**
     * prepares the temp video file; the video itself is not compressed
     * @param f file video
     * @param context action
     * @return the given file
     */
    public static File compressFile(File f, Context context) {
        // The path is external storage, then the package name, then youdo_video.mp4.
        File fout = new File(Environment.getExternalStorageDirectory().getPath() + File
                .separator + context.getPackageName() + File.separator + fileVideoTemp);

        FileChannel fc = null;
        boolean fin = false;
        try {
            if (!fout.exists()) {
                // mkdir creates only the last folder level.
                new File(fout.getParent()).mkdir();
                fout.createNewFile();
            }

            if (fc != null)
                fc.close();

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fin) {
                try {
                    fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The caller gets its own file back, not the temp file created above.
        return f;
    }

    /**
     * save image to local storage, that compress img take a photo
     * @param bitmap img
     * @param activity action
     * @return path of img save
     */
    public static String writeBitmap(Bitmap bitmap, Activity activity) {
        FileOutputStream out = null;
        File f = new File(Environment.getExternalStorageDirectory().getPath() +
                File.separator +
                activity.getPackageName() + File.separator + fileImgTemp);
        try {
            if (!f.exists()) {
                new File(f.getParent()).mkdir();
                f.createNewFile();
            }
            // Opening the stream truncates any earlier thumbnail.
            out = new FileOutputStream(f);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The path is returned even when writing failed, so the file may be empty or missing.
        return f.getAbsolutePath();

    }

    public static String formatDateString(String dateString) {
        // The trailing Z is matched as a literal, so the time zone is set to UTC.
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = inFormat.parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "dateString ParseException", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "dateString NullPointerException", e);
        }

        // The output is the full weekday name, then day.month.year and 24-hour time, in the
        // default locale and time zone. A string that can't be read is returned as it is.
        SimpleDateFormat outFormat = new SimpleDateFormat("EEEEEEEE dd.MM.yyyy HH:mm");
        return date == null ? dateString : outFormat.format(date);
    }

    public static String getDistanceString(Location me, Location point) {
        // The cast truncates, so 999.9 meters becomes 999.
        int meters = (int) me.distanceTo(point);
        String result;

        // For example 999 gives "999 meters", 1234 gives "1.23 KM", and 1500 gives "1.5 KM"
        // because "0.##" drops trailing zeros.
        if (meters < 1000) {
            result = "" + meters + " meters";
        } else {
            float km = (float) meters / 1000;
            DecimalFormat df = new DecimalFormat("0.##");
            result = "" + df.format(km) + " KM";
        }
        return result;
    }

    public static Location getLastKnownLoc(LocationManager lm) {
        List<String> providers = lm.getProviders(true);

        Location l = null;

        // Providers are tried from the end of the list; the first non-null fix wins. Null comes
        // back if none has one or the list is empty.
        for (int i = providers.size() - 1; i >= 0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }
        return l;
    }

    public static String extractErrorString(String error) {
        String[] parts = error.split("\\s+");

        String formattedError = "";

        // Drops the first three whitespace-separated tokens and joins the rest, each followed by a
        // space. "HTTP 400 Bad Request here" gives "Request here ", and fewer than four tokens
        // give "".
        for (int i = 3; i < parts.length; i++) {
            formattedError += parts[i] + " ";
        }

        return formattedError;
    }

    public static String getBodyString(Response response) throws IOException {
        TypedInput body = response.getBody();
        String bodyString = null;
        if (body != null) {
            // Read the entire stream into memory.
            if (!(body instanceof TypedByteArray)) {
                // Replaces 'body' with a new TypedByteArray instance.
                response = readBodyToBytesIfNecessary(response);
                body = response.getBody();
            }

            // After the swap above, the body is a TypedByteArray, so the cast holds.
            byte[] bodyBytes = ((TypedByteArray) body).getBytes();
            String bodyMime = body.mimeType();
            String bodyCharset = MimeUtil.parseCharset(bodyMime);
            bodyString = new String(bodyBytes, bodyCharset);
        }
        return bodyString;
    }

    static Response readBodyToBytesIfNecessary(Response response) throws IOException {
        TypedInput body = response.getBody();
        // A null or already buffered body returns the same Response instance.
        if (body == null || body instanceof TypedByteArray) {
            return response;
        }

        String bodyMime = body.mimeType();
        // The whole body is read into memory.
        byte[] bodyBytes = streamToBytes(body.in());
        body = new TypedByteArray(bodyMime, bodyBytes);
        return replaceResponseBody(response, body);
    }

    static Response replaceResponseBody(Response response, TypedInput body) {
        // URL, status, reason and headers are carried over unchanged; only the body differs.
        return new Response(response.getUrl(), response.getStatus(), response.getReason(),
                response.getHeaders(), body);
    }

    static byte[] streamToBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A null stream yields an empty array; the stream is not closed here.
        if (stream != null) {
            byte[] buf = new byte[BUFFER_SIZE];
            int r;
            while ((r = stream.read(buf)) != -1) {
                baos.write(buf, 0, r);
            }
        }
        return baos.toByteArray();
    }

    /** Executor that runs tasks on the calling thread. */
    static class SynchronousExecutor implements Executor {

        @Override
        public void execute(Runnable runnable) {
            // Any exception from the task is thrown to the caller of execute.
            runnable.run();
        }
    }
}
