/*
 * Stand-in for the Facebook SDK's AccessToken (see FacebookSdk): the token of the signed-in
 * profile, current for the rest of the process once a login succeeds.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Package-private here; the SDK's setCurrentAccessToken is public.
     */
    static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
