package com.huawei.hms.push;

/** Plain stand-in for Huawei's push message: a data payload (a JSON string) and its sent time. */
public class RemoteMessage {

    private final String data;
    private final long sentTime;

    public RemoteMessage(String data, long sentTime) {
        this.data = data;
        this.sentTime = sentTime;
    }

    public String getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }
}
