/*
 * Acts on the choice made in the profile picture dialog: index 0 starts the camera, index 1 opens
 * an image picker, and any other index does nothing. On Android 6 and later, if the permission
 * helper returns any permissions, it requests them instead, with code 4 for the camera and 1 for
 * the picker, so the user has to choose again after granting. Results come back to
 * EditProfileActivity with request code 50 for a photo and 52 for a picked image.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.elvalio.itelmobiledialer.util.CameraUtils;
import com.elvalio.itelmobiledialer.util.AppLog;

import androidx.core.app.ActivityCompat;
import permissions.PermissionUtils;
import timber.log.Timber;

/**
 * This class handles what to do after a certain option is selected from the options given to pick
 * an image for profile picture.
 */
public final class PickImageOptionListener implements
    DialogInterface.OnClickListener {

  public final EditProfileActivity activity; // The activity this class belongs to

  public PickImageOptionListener(EditProfileActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (which) {
      case 0:
        // Take a new photo with the camera
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && PermissionUtils.getStartupPermissions(activity).length > 0) {
          Timber.i("Required permissions not granted. Requesting permissions.");
          ActivityCompat.requestPermissions(activity,
              PermissionUtils.getStartupPermissions(activity), 4);
        } else {
          // The URI is stored on the activity before the intent starts, because the camera app
          // writes the photo to it through the output extra.
          activity.capturedImageUri =
              CameraUtils.createMediaFileUri(CameraUtils.MediaFileType.IMAGE, activity);
          // A freshly built VM policy has no checks enabled, which turns off StrictMode VM checks
          // before the URI is handed to the camera app.
          StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
          Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
          if (intent.resolveActivity(activity.getPackageManager()) != null) {
            intent.putExtra("output", activity.capturedImageUri);
            activity.startActivityForResult(intent, 50);
          } else {
            AppLog.showMessage("No default camera found");
          }
        }
        break;
      case 1:
        // Pick an existing image
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && PermissionUtils.getStorageStartupPermissions(activity).length > 0) {
          Timber.i("Required permissions not granted. Requesting permissions.");
          ActivityCompat.requestPermissions(activity,
              PermissionUtils.getStorageStartupPermissions(activity), 1);
        } else {
          Intent intent = new Intent();
          intent.setType("image/*");
          intent.setAction("android.intent.action.GET_CONTENT");
          activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 52);
        }
        break;
    }
  }
}
