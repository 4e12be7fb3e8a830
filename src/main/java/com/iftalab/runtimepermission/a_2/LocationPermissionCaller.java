/*
 * Groups coarse and fine location; RuntimePermissionCaller reports a grant only when the user
 * allows both of them.
 */
package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Location.
 */
public final class LocationPermissionCaller extends RuntimePermissionCaller {

    public LocationPermissionCaller(Activity activity) {
        super(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
