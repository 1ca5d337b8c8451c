/*
 * WebView that tells an optional listener whenever it is scrolled to the bottom of its rendered
 * content.
 */
package com.prinodex.policeone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NewsDetailsWebView extends WebView {

    private DetailsWebViewListener mListener;

    public NewsDetailsWebView(Context context) {
        super(context);
    }

    public NewsDetailsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(DetailsWebViewListener listener) {
        this.mListener = listener;
    }

    public int getArticleHeight() {
        // Content height is in unscaled units, so it is multiplied by the zoom scale and floored,
        // e.g. 2000 × 1.5 = 3000 pixels.
        return (int) Math.floor(getContentHeight() * getScale());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int webViewHeight = getArticleHeight();
        int screenHeight = getMeasuredHeight();
        if (mListener != null) {
            // With an article height of 3000 and a view height of 800, scrollY 2200 reaches the
            // end; this fires on every scroll change at or past that point, so the listener can be
            // called many times.
            if (this.getScrollY() + screenHeight >= webViewHeight) {
                // call the listener
                mListener.onEndArticleReached();
            }
        }
    }

    public interface DetailsWebViewListener {
        public void onEndArticleReached();
    }
}
