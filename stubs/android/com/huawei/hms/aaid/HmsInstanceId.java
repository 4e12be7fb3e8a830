package com.huawei.hms.aaid;

import android.content.Context;

/** Plain stand-in for Huawei's push token source: without HMS Core there is no token. */
public class HmsInstanceId {

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) {
        return null;
    }
}
