/*
 * Stand-in for the Facebook SDK's GraphRequest (see FacebookSdk): the "me" request reads the
 * profile named by youdo.fb.profile again and answers its requested "fields" on the main thread.
 * When the profile can't be read, as when Facebook can't be reached, the response has no JSON.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        // The access token is ignored here; the SDK sends it with the /me request.
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject profile;
                try {
                    profile = FacebookSdk.profile();
                } catch (Exception e) {
                    // Here the failed response carries no error, unlike the SDK, whose failed
                    // responses report one through getError.
                    callback.onCompleted(null, new GraphResponse(null));
                    return;
                }
                JSONObject me = new JSONObject();
                String fields = parameters.getString("fields", "id,name");
                try {
                    for (String field : fields.split(",")) {
                        String name = field.trim();
                        if (profile.has(name)) {
                            me.put(name, profile.get(name));
                        }
                    }
                } catch (JSONException e) {
                    throw new FacebookException(e.toString());
                }
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
