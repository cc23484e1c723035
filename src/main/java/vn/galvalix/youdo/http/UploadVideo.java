/*
 * Wraps a Retrofit proxy for GET /categories and multipart POST /upload behind a lazily made
 * shared instance. Both calls block the calling thread and turn a RetrofitError into a fallback
 * result instead of throwing, so callers check the result rather than catch. The endpoint is fixed
 * when the instance is built; destroy makes the next getInstant build it again from the current
 * property.
 */
package vn.galvalix.youdo.http;

import android.util.Log;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

import vn.galvalix.youdo.model.Category;
import vn.galvalix.youdo.model.PostVideo;
import vn.galvalix.youdo.model.ResponseUpload;
import vn.galvalix.youdo.task.ProgressListener;
import vn.galvalix.youdo.utils.CountingTypedFile;

/**
 * Synchronous calls to the YouDo backend for categories and uploads; callers run them on
 * background threads.
 */
public class UploadVideo {
    /**
     * The backend's base URL: this machine, unless the system property youdo.backend names another.
     */
    public static final String BASE_URL = "http://localhost:8080/";
    private static final String TAG = UploadVideo.class.getSimpleName();
    private static UploadVideo instant;
    private final Api api;

    interface Api {
        @GET("/categories")
        Category[] getCategories();

        @Multipart
        @POST("/upload")
        ResponseUpload upload(@Part("video") TypedFile video, @Part("thumbnail") TypedFile thumb,
                              @Part("post") PostVideo post);
    }

    /**
     * Package-private so that APIAuthen builds its proxy on the same endpoint. Each call makes a
     * new adapter and reads the property anew.
     */
    static RestAdapter restAdapter() {
        return new RestAdapter.Builder().setEndpoint(System.getProperty("youdo.backend", BASE_URL)).build();
    }

    private UploadVideo() {
        api = restAdapter().create(Api.class);
    }

    public static synchronized UploadVideo getInstant() {
        if (instant == null)
            instant = new UploadVideo();
        return instant;
    }

    /**
     * Drops the shared instance, so the next call starts afresh.
     */
    public static synchronized void destroy() {
        instant = null;
    }

    /**
     * @return the backend's categories, or none when it can't be reached
     */
    public Category[] getCategories() {
        try {
            return api.getCategories();
        } catch (RetrofitError e) {
            Log.e(TAG, "categories: " + e.getMessage());
            // An empty array, never null, so callers can loop over the result without a check.
            return new Category[0];
        }
    }

    /**
     * Sends the video first, counted through videoListener, then the thumbnail and the post.
     * A failed request gives a code other than 1 with the failure's message.
     */
    public ResponseUpload upload(TypedFile video, CountingTypedFile thumb, PostVideo post, ProgressListener videoListener) {
        try {
            // Only the video is rewrapped to count bytes. The thumbnail arrives already as a
            // CountingTypedFile, so its progress goes to whatever listener the caller built it
            // with.
            return api.upload(new CountingTypedFile(video.mimeType(), video.file(), videoListener), thumb, post);
        } catch (RetrofitError e) {
            Log.e(TAG, "upload: " + e.getMessage());
            // Code 0 marks a request that got no backend answer; the message is the Retrofit
            // error's own.
            return new ResponseUpload(0, e.getMessage());
        }
    }
}
