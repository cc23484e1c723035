/*
 * Sends a FacebookResponse profile as the JSON body of a blocking POST to /login and returns the
 * parsed ResponseAPI. One lazily made instance holds a Retrofit proxy, built with UploadVideo's
 * adapter settings so both talk to the same endpoint.
 */
package vn.galvalix.youdo.http;

import android.util.Log;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.POST;

import vn.galvalix.youdo.model.fb.FacebookResponse;
import vn.galvalix.youdo.model.fb.ResponseAPI;

/**
 * Logs the Facebook profile in to the YouDo backend.
 */
public class APIAuthen {
    private static APIAuthen instant;
    private final Api api;

    interface Api {
        @POST("/login")
        ResponseAPI login(@Body FacebookResponse profile);
    }

    private APIAuthen() {
        // The youdo.backend property is read here, once, so a later change to it needs a new
        // instance.
        api = UploadVideo.restAdapter().create(Api.class);
    }

    public static synchronized APIAuthen getInstant() {
        if (instant == null)
            instant = new APIAuthen();
        return instant;
    }

    /**
     * @return the backend's answer, or null when it can't be reached
     */
    public ResponseAPI execute(FacebookResponse facebookResponse) {
        // Network, HTTP-status and conversion failures all arrive as RetrofitError, so a caller
        // must treat null as a failed login.
        try {
            return api.login(facebookResponse);
        } catch (RetrofitError e) {
            Log.e("APIAuthen", "login: " + e.getMessage());
            return null;
        }
    }
}
