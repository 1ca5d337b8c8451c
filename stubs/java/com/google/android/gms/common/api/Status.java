/*
 * Stand-in for Google Play services' result status (play-services-base).
 */
package com.google.android.gms.common.api;

public final class Status {
    private final boolean mSuccess;

    public Status(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
