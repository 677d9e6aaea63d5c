/*
 * Stand-in for the device's Google Play services: it reports them present.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    /**
     * Gives SUCCESS whatever the device, where Play services checks what is installed.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Only SUCCESS is ever reported, so no error is one the user can recover from. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
