/*
 * Breaking-news item that opens as an article: detailsType is ARTICLE, and getId returns the
 * linked articleId rather than the block's own id.
 */
package com.prinodex.policeone.data.block;

public class BreakingNews extends FeedBlock {

    public long articleId;
    public String url;
    public String image;

    public BreakingNews() {
        type = Type.BRNEWS;
        detailsType = Type.ARTICLE;
    }

    @Override
    public long getId() {
        return articleId;
    }

    @Override
    public String getSharedUrl() {
        return url;
    }

    @Override
    public String getImageUrl() {
        return image;
    }
}
