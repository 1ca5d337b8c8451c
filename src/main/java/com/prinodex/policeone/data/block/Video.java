/*
 * Video item with a thumbnail, an embed code and two ids; brightcoveIdPrinodex takes precedence
 * over the deprecated brightcoveId whenever it is positive.
 */
package com.prinodex.policeone.data.block;

import com.prinodex.policeone.data.Configuration;

public class Video extends FeedBlock implements VideoBlock {

    private String embedCode;
    @Deprecated
    private long brightcoveId;
    private long brightcoveIdPrinodex;
    private String thumbnail;

    public Video() {
        type = Type.VIDEO;
        detailsType = type;
    }

    @Override
    public String getImageUrl() {
        return thumbnail;
    }

    public String getEmbedCode() {
        return embedCode;
    }

    @Override
    public boolean isBrightcoveVideo() {
        return brightcoveIdPrinodex > 0 || brightcoveId > 0;
    }

    @Override
    public boolean isBrightcovePrinodexVideo() {
        // Depends on the build configuration too: under AppType.M1 this is false even when the id
        // is set.
        return Configuration.CURRENT_CONFIG != Configuration.AppType.M1 && brightcoveIdPrinodex > 0;
    }

    @Override
    public long getBrightcoveId() {
        // Example: brightcoveIdPrinodex 0 with brightcoveId 42 gives 42; brightcoveIdPrinodex 7
        // with brightcoveId 42 gives 7.
        return (brightcoveIdPrinodex > 0) ? brightcoveIdPrinodex : brightcoveId;
    }
}
