/*
 * Exclusive column that opens as an article: getId returns articleId and detailsType is ARTICLE.
 * The columnist's name serves as the source, and there is no related video or recommendation list,
 * so both return null.
 */
package com.prinodex.policeone.data.block;

import java.util.List;

public class Exclusive extends FeedBlock implements TextBlock {

    private long articleId;
    private String image;
    private String body;
    private String columnistName;

    public Exclusive() {
        type = Type.EXCLUSIVE;
        detailsType = Type.ARTICLE;
    }

    @Override
    public long getId() {
        return articleId;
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
    public String getSource() {
        return columnistName;
    }

    public String getFormattedSource() {
        // Removes HTML and inline images from the name, giving plain text, or null when no name is
        // set.
        return (columnistName == null) ? null : removeImageSpanObjects(columnistName);
    }

    @Override
    public Video getRelatedVideo() {
        return null;
    }

    @Override
    public List<Article> getRecommendedArticles() {
        return null;
    }
}
