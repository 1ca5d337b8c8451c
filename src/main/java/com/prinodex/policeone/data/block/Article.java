/*
 * Full article block: it supplies the text fields required by TextBlock, and answers the video
 * queries by delegating to its related video, giving false or 0 when there is none.
 */
package com.prinodex.policeone.data.block;

import java.util.List;

public class Article extends FeedBlock implements TextBlock, VideoBlock {

    private String image;
    private String body;
    private String source;
    private Video relatedVideo;
    private List<Article> relatedContent;
    private List<Article> recommendedArticles;

    public Article() {
        type = Type.ARTICLE;
        detailsType = type;
    }

    /**
     * Calls this() first so that type and detailsType are set, letting a block built from an id
     * alone stand in for an article.
     */
    public Article(long articleId) {
        this();
        setId(articleId);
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
        return recommendedArticles;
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
        // 0 means no video id; it is returned when there is no related video or when that video
        // reports no id.
        return isBrightcoveVideo() ? relatedVideo.getBrightcoveId() : 0;
    }
}
