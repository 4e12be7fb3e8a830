/*
 * Dialog button listener that finishes the held VideoPermissionRequestActivity when clicked. It
 * does not check which button was pressed, and it does not dismiss the dialog itself.
 */
package permissions;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;

public final class VideoPermissionCancelListener implements DialogInterface.OnClickListener {

    public final VideoPermissionRequestActivity activity;

    public VideoPermissionCancelListener(VideoPermissionRequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
