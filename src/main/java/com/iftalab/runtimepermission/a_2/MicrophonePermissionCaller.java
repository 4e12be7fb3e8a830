/*
 * Names audio recording as a one-member group for RuntimePermissionCaller to check and request.
 */
package com.iftalab.runtimepermission.a_2;

import android.Manifest;
import android.app.Activity;

/**
 * Microphone.
 */
public final class MicrophonePermissionCaller extends RuntimePermissionCaller {

    public MicrophonePermissionCaller(Activity activity) {
        super(activity, Manifest.permission.RECORD_AUDIO);
    }
}
