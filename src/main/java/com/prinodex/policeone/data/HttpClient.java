package com.prinodex.policeone.data;

import okhttp3.OkHttpClient;

public class HttpClient {
    // Double-checked locking so the client is created only once
    public static OkHttpClient getInstance() {
        if (sInstance == null) {
            synchronized (OkHttpClient.class) {
                if (sInstance == null)
                    sInstance = new OkHttpClient();
            }
        }
        return sInstance;
    }

    /**
     * volatile makes the unlocked first check see a fully built client. One shared instance means
     * one connection pool for all callers.
     */
    private static volatile OkHttpClient sInstance;
}
