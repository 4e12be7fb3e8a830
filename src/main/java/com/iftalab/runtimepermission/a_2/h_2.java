package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Boot, Wi-Fi and network state: install-time permissions, so a device answers at once.
 */
public final class h_2 extends RuntimePermissionCaller {

    public h_2(Activity activity) {
        super(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static h_2 b(Activity activity) {
        return new h_2(activity);
    }
}
