/*
 * Stand-in for Google's ad service (play-services-ads): a view that holds its ad unit id, sizes
 * and listener, takes the room of the first ad size it was given, and shows no ad.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

public class PublisherAdView extends View {
    private String mAdUnitId;
    private AdSize[] mAdSizes;
    private AdListener mAdListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSizes == null || mAdSizes.length == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(mAdSizes[0].getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(mAdSizes[0].getHeightInPixels(getContext()), heightMeasureSpec));
    }

    public void loadAd(PublisherAdRequest request) {
        Log.i("PublisherAdView", "No ad is served for " + mAdUnitId + " " + Arrays.toString(mAdSizes));
    }
}
