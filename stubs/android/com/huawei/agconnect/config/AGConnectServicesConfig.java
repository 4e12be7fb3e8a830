package com.huawei.agconnect.config;

import android.content.Context;

/** Plain stand-in for Huawei's agconnect-services.json reader: the app has no such file. */
public class AGConnectServicesConfig {

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig();
    }

    public String getString(String path) {
        return null;
    }
}
