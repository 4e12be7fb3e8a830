/*
 * Acts on the photo source picked in the chooser dialog: position 0 opens the camera and position
 * 1 opens the gallery. On Android 6.0 and later, if the permission helper returns any permissions,
 * it requests them instead of opening anything. It uses request code 4 for the camera and 1 for
 * the gallery, and the activity receives the result under that code. Any other position does
 * nothing.
 */
package signup.callbacks;

import android.content.DialogInterface;
import android.os.Build;

import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;

import timber.log.Timber;

import androidx.core.app.ActivityCompat;
import permissions.PermissionUtils;

public final class PhotoSourceDialogListener implements DialogInterface.OnClickListener {

    public final ProfileInfoUpdateActivity activity;

    public PhotoSourceDialogListener(ProfileInfoUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                // Below API 23 no check is made; otherwise an empty list from the helper goes
                // straight to the camera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.getStartupPermissions(activity).length > 0) {
                    Timber.i("Required permissions not granted. Requesting permissions.");
                    ActivityCompat.requestPermissions(activity, PermissionUtils.getStartupPermissions(activity), 4);
                } else {
                    activity.openCamera();
                }
                break;
            }

            case 1: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.getStorageStartupPermissions(activity).length > 0) {
                    Timber.i("Required permissions not granted. Requesting permissions.");
                    ActivityCompat.requestPermissions(activity, PermissionUtils.getStorageStartupPermissions(activity), 1);
                } else {
                    activity.openGallery();
                }
                break;
            }
        }
    }
}
