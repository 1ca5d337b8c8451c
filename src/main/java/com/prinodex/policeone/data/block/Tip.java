/*
 * Tip block shaped like Article: it has text and source fields, and answers video queries by
 * delegating to its related video, with false or 0 when none is attached. Tips have no
 * recommendations, so that list is always null. Unlike Article, image, body, source and
 * relatedContent are public fields.
 */
package com.prinodex.policeone.data.block;

import java.util.List;

public class Tip extends FeedBlock implements TextBlock, VideoBlock {

    public String image;
    public String body;
    public String source;
    public List<Article> relatedContent;
    private Video relatedVideo;

    public Tip() {
        type = Type.TIP;
        detailsType = type;
    }

    @Override
    public String getImageUrl() {
        return image;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public Video getRelatedVideo() {
        return relatedVideo;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public List<Article> getRecommendedArticles() {
        return null;
    }

    @Override
    public boolean isBrightcoveVideo() {
        return relatedVideo != null && relatedVideo.isBrightcoveVideo();
    }

    @Override
    public boolean isBrightcovePrinodexVideo() {
        return relatedVideo != null && relatedVideo.isBrightcovePrinodexVideo();
    }

    @Override
    public long getBrightcoveId() {
        // Example: a related video whose two ids are both 0 makes isBrightcoveVideo false, so 0 is
        // returned.
        return isBrightcoveVideo() ? relatedVideo.getBrightcoveId() : 0;
    }
}
