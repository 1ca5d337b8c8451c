/*
 * Reader comment holding a user name and text; no constructor here sets type, so it stays null.
 */
package com.prinodex.policeone.data.block;

public class Comment extends FeedBlock {

    private String username;
    private String text;

    public String getUserName() {
        return username;
    }

    public String getText() {
        return text;
    }

}
