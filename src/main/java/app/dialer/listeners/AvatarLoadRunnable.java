/*
 * Loads the avatar for the activity's dialed number into its avatar view, using the profile
 * picture path from the lookup when there is one.
 */
package app.dialer.listeners;

import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import app.prefs.DataCache;

public final class AvatarLoadRunnable implements Runnable {
    public final CallFrameGUIActivityAppRTC activity;

    public AvatarLoadRunnable(CallFrameGUIActivityAppRTC appRTC) {
        this.activity = appRTC;
    }

    @Override
    public final void run() {
        String name = ChatNumberLookups.profilePicturePath(this.activity, this.activity.dialNumber);
        if (name == null) {
            // When the lookup returns null, the cached label entry for the number is used instead,
            // and that entry may itself be null.
            name = DataCache.labelMap.get(this.activity.dialNumber);
        }
        ImageUtil.loadImage(this.activity, name, this.activity.avatarView);
    }
}
