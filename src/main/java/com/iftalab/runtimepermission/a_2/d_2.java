package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Microphone.
 */
public final class d_2 extends RuntimePermissionCaller {

    public d_2(Activity activity) {
        super(activity, Manifest.permission.RECORD_AUDIO);
    }
}
