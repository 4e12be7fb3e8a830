/*
 * Groups reading phone state and placing calls; a denial of either one makes the request end in
 * onDenied.
 */
package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Phone state and calls.
 */
public final class PhonePermissionCaller extends RuntimePermissionCaller {

    public PhonePermissionCaller(Activity activity) {
        super(activity, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }
}
