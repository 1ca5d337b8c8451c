/*
 * Video queries shared by Video and by the blocks that hold one, Article and Tip; an id of 0 means
 * none.
 */
package com.prinodex.policeone.data.block;

public interface VideoBlock {

    boolean isBrightcoveVideo();

    boolean isBrightcovePrinodexVideo();

    long getBrightcoveId();

    String getBrightcoveUrl();

    void setBrightcoveUrl(String brightcoveUrl);
}
