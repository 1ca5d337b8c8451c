/*
 * Base class for every feed item. It holds the common fields, the Type enum that maps numeric ids
 * and URL path segments, and helpers that turn HTML titles into plain text. Subclasses set type
 * and detailsType in their constructors. In the shown blocks the two differ only for BRNEWS and
 * EXCLUSIVE, whose detailsType is ARTICLE and which override getId to point at that article.
 */
package com.prinodex.policeone.data.block;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class FeedBlock {

    public enum Type {

        /**
         * urlText is a path segment, empty for HOME and AD; POPARTICLE and POPVIDEO nest under the
         * segments of their base types.
         */
        HOME       (1,  ""),
        ARTICLE    (2,  "articles"),
        VIDEO      (3,  "videos"),
        POPARTICLE (4,  "articles/popular"),
        POPVIDEO   (5,  "videos/popular"),
        TIP        (6,  "tips"),
        EXCLUSIVE  (7,  "exclusives"),
        SAFETY     (8,  "safety"),
        PRODUCT    (9,  "products"),
        BRNEWS     (10, "breakingnews"),
        AD         (11, "");

        private final int id;
        private final String urlText;

        Type(int id, String urlText) {
            this.id = id;
            this.urlText = urlText;
        }

        /**
         * Linear search over all constants; an unknown id such as 0 or 12 returns null, which
         * callers must handle.
         */
        public static Type getTypeById(int id) {
            for (Type t : values()) {
                if (t.getId() == id) {
                    return t;
                }
            }
            return null;
        }

        public int getId() {
            return id;
        }

        public String getUrlText() {
            return urlText;
        }
    };

    public Type type;
    public Type detailsType;
    private long id;
    private String title;
    private int securityLevel;
    private String postDate;
    private String sharedUrl;
    private String brightcoveUrl;

    public FeedBlock.Type getType() {
        return type;
    }

    public FeedBlock.Type getDetailsType() {
        return detailsType;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getFormattedTitle() {
        // Html.fromHtml decodes entities and drops tags, so "Q&amp;A" becomes "Q&A"; an img tag
        // still leaves a placeholder character, which getStrongFormattedTitle removes.
        return (title == null) ? null : Html.fromHtml(title).toString();
    }

    public String getStrongFormattedTitle() {
        return (title == null) ? null : removeImageSpanObjects(title);
    }

    public Date getPostDate() {
        Date date = null;
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // pattern has no zone, so the time is read in the device's default zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            date = format.parse(postDate);
        } catch (ParseException e) {
            // A string that does not match the pattern is logged, and null is returned.
            e.printStackTrace();
        }
        return date;
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    public String getSharedUrl() { return sharedUrl; }

    public String getBrightcoveUrl() {
        return brightcoveUrl;
    }

    public void setBrightcoveUrl(String brightcoveUrl) {
        this.brightcoveUrl = brightcoveUrl;
    }

    public static String removeImageSpanObjects(String string) {
        // The cast relies on Html.fromHtml returning a SpannableStringBuilder, as the Android
        // implementation does; the input is trimmed before parsing.
        SpannableStringBuilder noSpannableString = (SpannableStringBuilder) Html.fromHtml(string.trim());
        Object spans[] = noSpannableString.getSpans(0, noSpannableString.length(), Object.class);
        for (int i=0; i < spans.length; i++)
        {
            if (spans[i] instanceof ImageSpan)
            {
                ImageSpan image = (ImageSpan)spans[i];
                // Start and end are read for each span inside the loop, because every replacement
                // shifts the positions of the spans after it.
                int start = noSpannableString.getSpanStart(image);
                int end = noSpannableString.getSpanEnd(image);
                noSpannableString.replace(start, end, "");
            }
        }
        return noSpannableString.toString();
    }

    /**
     * Default for blocks without an image; subclasses that have one override it.
     */
    public String getImageUrl() {
        return null;
    }

}
