/*
 * Stand-in for Google's analytics (Tag Manager): it opens the default container resource, calls
 * back on the main thread, and keeps one data layer for the process.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class TagManager {
    private static final DataLayer DATA_LAYER = new DataLayer();

    private final Context mContext;

    private TagManager(Context context) {
        mContext = context;
    }

    public static TagManager getInstance(Context context) {
        return new TagManager(context);
    }

    public DataLayer getDataLayer() {
        return DATA_LAYER;
    }

    /** No container is fetched here; the default one loads when its resource can be read. */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        boolean loaded;
        try (InputStream in = mContext.getResources().openRawResource(defaultContainerResourceId)) {
            loaded = in.read() != -1;
        } catch (IOException | Resources.NotFoundException e) {
            loaded = false;
        }
        final ContainerHolder holder = new ContainerHolder(new Status(loaded));
        return new PendingResult<ContainerHolder>() {
            @Override
            public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit units) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(holder));
            }
        };
    }
}
