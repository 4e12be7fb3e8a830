package com.elvalio.itelmobiledialer.util;

/** One chat message waiting in the message notification. */
public class CallItem {

    public final String number;
    public final String content;
    public final String groupId;

    public CallItem(String number, String content, String groupId) {
        this.number = number;
        this.content = content;
        this.groupId = groupId;
    }
}
