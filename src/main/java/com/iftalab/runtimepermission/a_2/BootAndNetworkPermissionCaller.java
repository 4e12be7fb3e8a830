package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Boot, Wi-Fi and network state: install-time permissions, so a device answers at once.
 */
public final class BootAndNetworkPermissionCaller extends RuntimePermissionCaller {

    public BootAndNetworkPermissionCaller(Activity activity) {
        super(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static BootAndNetworkPermissionCaller create(Activity activity) {
        return new BootAndNetworkPermissionCaller(activity);
    }
}
