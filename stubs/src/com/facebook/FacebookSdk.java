/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): just the members YouDo
 * calls. The account that signs in is a JSON profile named by the system property
 * youdo.fb.profile (a sample is stubs/fb-profile.json).
 */
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FacebookSdk {
    /** The stand-in keeps no state of its own to set up. */
    public static void sdkInitialize(Context context) {
    }

    /** The signed-in account's profile, read from the file named by youdo.fb.profile. */
    static JSONObject profile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("youdo.fb.profile"))), StandardCharsets.UTF_8));
    }
}
