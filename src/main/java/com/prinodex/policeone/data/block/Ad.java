/*
 * Feed entry for an advertisement that carries only a public url; its details type is AD itself.
 */
package com.prinodex.policeone.data.block;

public class Ad extends FeedBlock {

    public String url;

    public Ad() {
        type = Type.AD;
        detailsType = type;
    }

}
