package com.iftalab.runtimepermission.a_2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;

import app.runtimepermission.PermissionCallback;

/**
 * Asks for one group of runtime permissions through the activity's result registry and tells the
 * callback whether the whole group was granted.
 */
public abstract class RuntimePermissionCaller {

    public final Activity activity;
    public final String[] permissions;

    RuntimePermissionCaller(Activity activity, String... permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * True when every permission of the group is already granted.
     */
    public boolean isGroupGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A granted group is reported at once; otherwise the system asks the user.
     */
    public void request(Activity activity, final PermissionCallback callback) {
        if (isGroupGranted()) {
            callback.onGranted();
            return;
        }
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                getClass().getName(), new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    // An interrupted request answers with no result at all.
                    if (!result.isEmpty() && !result.containsValue(false)) {
                        callback.onGranted();
                    } else {
                        callback.onDenied();
                    }
                });
        launcher[0].launch(permissions);
    }
}
