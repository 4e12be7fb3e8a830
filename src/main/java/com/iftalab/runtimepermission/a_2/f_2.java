package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Location.
 */
public final class f_2 extends RuntimePermissionCaller {

    public f_2(Activity activity) {
        super(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
