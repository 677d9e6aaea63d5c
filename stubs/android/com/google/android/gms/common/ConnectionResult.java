/*
 * Stand-in for Google Play services' ConnectionResult, which no registry serves here: only the
 * constant that WebApp reads.
 */
package com.google.android.gms.common;

/**
 * Only SUCCESS is defined here; the Play services class also defines error codes.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
