/*
 * Loads the remote party's picture into the call screen's contact image.
 */
package app.dialer.listeners;

import app.prefs.DataCache;

import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;

public final class RtpCallAvatarLoadRunnable implements Runnable {
    public final CallFrameGUIActivity activity;

    public RtpCallAvatarLoadRunnable(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Looks the contact number up through ChatNumberLookups.profilePicturePath first, and falls back to DataCache.labelMap
        // on null.
        String phoneNumber = ChatNumberLookups.profilePicturePath(activity, activity.contactNumber);
        if (phoneNumber == null) {
            phoneNumber = DataCache.labelMap.get(activity.contactNumber);
        }
        // phoneNumber can still be null when neither source knows the contact number, and it is
        // passed to ImageUtil.loadImage unchanged.
        ImageUtil.loadImage(activity, phoneNumber, activity.contactImage);
    }
}
