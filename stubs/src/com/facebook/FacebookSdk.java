/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): just the members YouDo
 * calls. The account that signs in is a JSON profile named by the system property
 * youdo.fb.profile (a sample is stubs/fb-profile.json).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** The stand-in keeps no state of its own to set up. */
    public static void sdkInitialize(Context context) {
    }
}
