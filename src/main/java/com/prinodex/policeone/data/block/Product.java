/*
 * Sponsored product item with an image and a sponsor; getFormattedSponsorName returns the sponsor
 * name as plain text with HTML and inline images removed, or null when none is set.
 */
package com.prinodex.policeone.data.block;

public class Product extends FeedBlock {

    private String image;
    private String sponsorUrl;
    private String sponsorName;

    public Product() {
        type = Type.PRODUCT;
        detailsType = type;
    }

    @Override
    public String getImageUrl() {
        return image;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public String getFormattedSponsorName() {
        return (sponsorName == null) ? null : removeImageSpanObjects(sponsorName);
    }
}
