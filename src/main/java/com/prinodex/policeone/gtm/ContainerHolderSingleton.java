/*
 * Sends app analytics events to the Google Tag Manager data layer and keeps one process-wide
 * ContainerHolder reference. Every push method takes the same path: it looks up the TagManager for
 * the given Context and takes its DataLayer. It then pushes one map holding the event name under
 * "event", that event's own fields, and the Analytics property ID from Configuration under
 * "gaProperty". The push methods never read the stored ContainerHolder, so they work whether or
 * not setContainerHolder has run; only callers of getContainerHolder depend on that order.
 */
package com.prinodex.policeone.gtm;

import android.content.Context;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.prinodex.policeone.data.Configuration;

public class ContainerHolderSingleton {

    /**
     * Values pushed under EVENT_KEY, one per push method; pushArticleScrolled sends
     * EVENT_END_TOPIC, so the method name and the event name differ.
     */
    private static final String EVENT_KEY = "event";
    private static final String EVENT_OPEN_SCREEN = "openScreen";
    private static final String EVENT_ADD_COMMENT = "addComment";
    private static final String EVENT_AD_CLICK = "adClick";
    private static final String EVENT_PRODUCT_CLICK = "productClick";
    private static final String EVENT_SHARE = "share";
    private static final String EVENT_VIDEO_PLAY = "videoPlay";
    private static final String EVENT_MENU_CLICK = "menuClick";
    private static final String EVENT_SIGN_IN = "signIn";
    private static final String EVENT_END_TOPIC = "endTopic";
    private static final String EVENT_USER_CHANGE_STATUS = "userChangeStatus";

    /**
     * Keys for the per-event fields. Several events share a key, e.g. TITLE_NAME_KEY carries the
     * type argument in pushAddComment but a title in pushShareType and pushArticleScrolled.
     */
    private static final String SCREEN_NAME_KEY = "screenName";
    private static final String MEMBER_ID_KEY = "memberID";
    private static final String GA_PROPERTY_KEY = "gaProperty";
    private static final String TITLE_NAME_KEY = "title";
    private static final String SHARE_TYPE_KEY = "shareType";
    private static final String ITEM_KEY = "item";
    private static final String VIDEO_NAME_KEY = "videoName";
    private static final String AD_TITLE_KEY = "adTitle";
    private static final String SPONSOR_KEY = "sponsor";
    private static final String TYPE_KEY = "type";
    private static final String VALUE_KEY = "value";

    /**
     * Public values for callers to pass in; nothing in this class reads them.
     */
    public static final String COMMENT_VALUE = "comment";
    public static final String SECURE_VALUE = "secure";
    public static final String DEFAULT_VALUE = "default";

    /**
     * Shared static reference, null until setContainerHolder stores one; a later call replaces it.
     */
    private static ContainerHolder containerHolder;

    private ContainerHolderSingleton() {}

    /**
     * Returns whatever was last stored, or null if nothing has been set yet.
     */
    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(ContainerHolder c) {
        containerHolder = c;
    }

    /**
     * screenName goes into the map as given, so a null name stays null rather than becoming the
     * text "null".
     */
    public static void pushOpenScreen(Context context, String screenName) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_OPEN_SCREEN,
                SCREEN_NAME_KEY, screenName,
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }

    /**
     * Both arguments are turned into strings, so pushAddComment(ctx, 42, null) pushes memberID
     * "42" and title "null"; the type lands under the title key.
     */
    public static void pushAddComment(Context context, int memberId, String type) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_ADD_COMMENT,
                MEMBER_ID_KEY, String.valueOf(memberId),
                TITLE_NAME_KEY, String.valueOf(type),
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }

    /**
     * Same map shape as pushOpenScreen; the two differ only in the event value.
     */
    public static void pushAdClick(Context context, String screenName) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_AD_CLICK,
                SCREEN_NAME_KEY, screenName,
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }

    /**
     * String.valueOf turns a null title or sponsor into the text "null", so both keys always carry
     * a string.
     */
    public static void pushProductClick(Context context, String adTitle, String sponsor) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_PRODUCT_CLICK,
                AD_TITLE_KEY, String.valueOf(adTitle),
                SPONSOR_KEY, String.valueOf(sponsor),
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }

    public static void pushShareType(Context context, String shareType, String title) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_SHARE,
                SHARE_TYPE_KEY, String.valueOf(shareType),
                TITLE_NAME_KEY, String.valueOf(title),
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }

    public static void pushVideoPlay(Context context, String videoName) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_VIDEO_PLAY,
                VIDEO_NAME_KEY, String.valueOf(videoName),
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }

    /**
     * name is passed raw under item, unlike the String.valueOf calls in most other methods, so
     * null stays null.
     */
    public static void pushMenuClick(Context context, String name) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_MENU_CLICK,
                ITEM_KEY, name,
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }

    /**
     * memberId is stringified but type is not, so a null type stays null under the type key.
     */
    public static void pushSignIn(Context context, int memberId, String type) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_SIGN_IN,
                MEMBER_ID_KEY, String.valueOf(memberId),
                TYPE_KEY, type,
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }

    /**
     * The int is sent as a string, e.g. 1 becomes "1", the same way member IDs are sent.
     */
    public static void pushUserChangeStatus(Context context, int value) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_USER_CHANGE_STATUS,
                VALUE_KEY, String.valueOf(value),
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }

    /**
     * The title is stringified as in pushShareType, so a null title is sent as "null".
     */
    public static void pushArticleScrolled(Context context, String title) {
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf(
                EVENT_KEY, EVENT_END_TOPIC,
                TITLE_NAME_KEY, String.valueOf(title),
                GA_PROPERTY_KEY, Configuration.GA_PROPERTY_ID));
    }
}
