/*
 * Read-only view shared by the text-bearing blocks Article, Exclusive and Tip; most of its methods
 * match FeedBlock's, so implementers inherit them.
 */
package com.prinodex.policeone.data.block;

import java.util.Date;
import java.util.List;

public interface TextBlock {

    long getId();

    FeedBlock.Type getType();

    String getTitle();

    Date getPostDate();

    String getImageUrl();

    String getSource();

    String getBody();

    Video getRelatedVideo();

    List<Article> getRecommendedArticles();

    String getBrightcoveUrl();

    void setBrightcoveUrl(String brightcoveUrl);
}
