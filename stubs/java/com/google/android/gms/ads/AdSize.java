/*
 * Stand-in for Google's ad service (play-services-ads): the ad sizes the app asks for.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /** The 320x50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(mWidth * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(mHeight * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
