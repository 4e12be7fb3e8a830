package listeners;

import android.app.AlertDialog;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;

import permissions.PermissionUtils;

/**
 * Offers camera or gallery for a new own picture. Missing permissions are asked first (camera and
 * storage with code 4, storage with code 1); the activity goes on when they are granted.
 */
public final class ProfilePictureClickListener implements View.OnClickListener {

    public final MyProfileActivity activity;

    public ProfilePictureClickListener(MyProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String[] items = {activity.getString(R.string.takeNewPhoto), activity.getString(R.string.selectFromGallery)};
        new AlertDialog.Builder(activity).setTitle(R.string.chooseMethod).setItems(items, (dialog, which) -> {
            String[] missing = which == 0 ? PermissionUtils.getStartupPermissions(activity)
                    : PermissionUtils.getStorageStartupPermissions(activity);
            if (missing.length > 0) {
                ActivityCompat.requestPermissions(activity, missing, which == 0 ? 4 : 1);
            } else if (which == 0) {
                activity.launchCamera();
            } else {
                activity.pickImageFromGallery();
            }
        }).show();
    }
}
