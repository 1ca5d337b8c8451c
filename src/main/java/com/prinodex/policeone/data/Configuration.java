package com.prinodex.policeone.data;

import java.net.URI;

/**
 * Build-wide settings. The brand, the content API address and the Playback API address can be
 * set with the system properties prinodex.brand, prinodex.api.url and prinodex.playback.url; the
 * defaults are the brand P1 and the real services.
 */
public class Configuration {

    public enum AppType {
        P1, FR1, EMS1, C1, M1
    }

    /**
     * Not final, so that one process can switch brands.
     */
    public static AppType CURRENT_CONFIG = AppType.valueOf(System.getProperty("prinodex.brand", "P1"));

    public static final String API_HOST = System.getProperty("prinodex.api.url", "https://api.newsdesk.example/v1/");
    public static final String BASE_API_HOST = URI.create(API_HOST).getHost();
    public static final String BRIGHTCOVE_PLAYBACK_URL = System.getProperty("prinodex.playback.url", "https://edge.api.brightcove.com/playback/v1/");

    public static final String BRIGHTCOVE_ACCOUNT_ID = "YOUR_BRIGHTCOVE_ACCOUNT_ID";
    public static final String BRIGHTCOVE_POLICY_KEY = "YOUR_BRIGHTCOVE_POLICY_KEY";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";

    public static final String FORGOTPASS_URL = "https://www.newsdesk.example/account/forgot-password";
    public static final String PREFERENCES_NAME = "com.prinodex.policeone";

    public static final String GOOGLETAG_ID = "GTM-XXXXXX";
    public static final String GA_PROPERTY_ID = "UA-XXXXXXXX-1";
    public static final String AD_320x50_ID = "app_320x50";
    public static final String AD_ARTICLE_ID = "app_article";
}
