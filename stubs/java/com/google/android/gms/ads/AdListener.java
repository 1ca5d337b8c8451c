/*
 * Stand-in for Google's ad service (play-services-ads): its ad view serves no ads, so this
 * listener is never called back.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() {
    }
}
