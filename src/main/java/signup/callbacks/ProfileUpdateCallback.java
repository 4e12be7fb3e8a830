/*
 * Stores a fetched profile name in user preferences after logging the status code and name. A null
 * name or the literal text "null" is ignored, and the stored name is kept.
 */
package signup.callbacks;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.util.AppLog;

import app.prefs.UserPrefs;

public final class ProfileUpdateCallback implements
        FileTransferTask.ProfileInfoCallback {

    @Override
    public void onProfileInfoFetched(FileTransferTask.ProfileInfo2 profileInfo2) {
        AppLog.log(("got call back " + profileInfo2.statusCode) + " " + profileInfo2.name);

        if (profileInfo2.name != null && !profileInfo2.name.equalsIgnoreCase("null")) {
            UserPrefs.setFullName(profileInfo2.name);
        }
    }
}
