/*
 * Stand-in for the IM SDK's parsed message text (see IMClient.parse2PostTextRlt).
 */
package com.iflytek.cloud.im.entity.msg;

public class PostRltText {
    private final String text;

    public PostRltText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
