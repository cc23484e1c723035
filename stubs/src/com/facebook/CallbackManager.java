/*
 * Stand-in for the Facebook SDK's CallbackManager (see FacebookSdk). It hands a login result to
 * the callback registered for its request code: RESULT_OK signs in the profile named by the
 * system property youdo.fb.profile (onError when none is set or it can't be read), any other
 * result is a cancelled login.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The SDK's public CallbackManager has no such method; there, callbacks are registered through
     * LoginButton or LoginManager.
     */
    void registerCallback(int requestCode, FacebookCallback<LoginResult> callback);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

                @Override
                public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
                    callbacks.put(requestCode, callback);
                }

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The Intent is ignored here, unlike the SDK, which reads the login outcome
                    // from it.
                    FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
                    if (callback == null) {
                        return false;
                    }
                    if (resultCode != Activity.RESULT_OK) {
                        callback.onCancel();
                        return true;
                    }
                    String profileFile = System.getProperty("youdo.fb.profile");
                    if (profileFile == null) {
                        callback.onError(new FacebookException("No Facebook account is set (youdo.fb.profile)"));
                        return true;
                    }
                    try {
                        FacebookSdk.profile();
                    } catch (Exception e) {
                        callback.onError(new FacebookException("Can't read " + profileFile + ": " + e));
                        return true;
                    }
                    AccessToken token = new AccessToken();
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                    return true;
                }
            };
        }
    }
}
