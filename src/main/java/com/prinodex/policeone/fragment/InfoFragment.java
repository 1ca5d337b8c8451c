/*
 * Loads an HTML text asset picked by Configuration.CURRENT_CONFIG and shows it in the info tab's
 * WebView. onAttach stores the Context and onCreateView stores the inflated root view.
 * onActivityCreated uses both, so it depends on the fragment lifecycle calling those two first.
 */
package com.prinodex.policeone.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.prinodex.policeone.R;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.ContentLoader;

import java.io.IOException;

/**
 * Fragment for displaying the content on the info tab
 */

public class InfoFragment extends Fragment
{
    /**
     * Set in onAttach and used only to open the asset file.
     */
    private Context mContext;
    /**
     * Root view from onCreateView, searched in onActivityCreated for the WebView.
     */
    private View mMainView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mMainView = inflater.inflate(R.layout.fragment_info, container, false);
        return mMainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try {
            String htmlText;

            // Four AppType values get their own asset. Any other value, including an unlisted one,
            // falls through to info_text_m1.txt.
            if (Configuration.CURRENT_CONFIG == Configuration.AppType.P1)
                htmlText = ContentLoader.convertInputStreamToString(mContext.getAssets().open("info_text_p1.txt"));
            else if (Configuration.CURRENT_CONFIG == Configuration.AppType.FR1)
                htmlText = ContentLoader.convertInputStreamToString(mContext.getAssets().open("info_text_fr1.txt"));
            else if (Configuration.CURRENT_CONFIG == Configuration.AppType.EMS1)
                htmlText = ContentLoader.convertInputStreamToString(mContext.getAssets().open("info_text_ems1.txt"));
            else if (Configuration.CURRENT_CONFIG == Configuration.AppType.C1)
                htmlText = ContentLoader.convertInputStreamToString(mContext.getAssets().open("info_text_c1.txt"));
            else
                htmlText = ContentLoader.convertInputStreamToString(mContext.getAssets().open("info_text_m1.txt"));

            WebView infoText = mMainView.findViewById(R.id.info_web_view);
            // The text is passed as HTML with a UTF-8 encoding, and null is given for both the
            // base URL and the history URL.
            infoText.loadDataWithBaseURL(null, htmlText,"text/html", "UTF-8", null);
        } catch (IOException ex) {
            // A missing or unreadable asset is only logged, so the WebView keeps whatever the
            // layout gave it and the tab still opens.
            Crashlytics.logException(ex);
        }
    }
}
