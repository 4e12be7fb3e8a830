package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Phone state and calls.
 */
public final class g_2 extends RuntimePermissionCaller {

    public g_2(Activity activity) {
        super(activity, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }
}
