/*
 * Takes the server reply with the saved profile, then stores the name in preferences and shows it
 * in the name field. The profile picture download then starts, with ImageDownloadCallback showing
 * the result. The download runs after both success and failure; a cancel does neither.
 */
package signup.callbacks;

import com.google.gson.Gson;
import com.elvalio.itelmobiledialer.model.ProfileInfo;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;

import api.ApiCallback;
import photo.ProfilePhotoDownloader;
import app.prefs.UserPrefs;

public final class ProfileNameCallback implements ApiCallback {

    public final ProfileInfoUpdateActivity activity;

    public ProfileNameCallback(ProfileInfoUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String response) {
        ProfileInfo profileInfo = new Gson().fromJson(response, ProfileInfo.class);
        String name = profileInfo.getName();

        // Skips a missing name and the literal text "null" in any letter case, so the field keeps
        // what it had.
        if (name != null && !name.equalsIgnoreCase("null")) {
            UserPrefs.setFullName(name);
            activity.nameEditText.setText(name);

            activity.nameEditText.setSelection(activity.nameEditText.getText().length());
        }

        ProfilePhotoDownloader.download(activity, UserPrefs.getUsername(), new ImageDownloadCallback(activity));
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFailure(String response) {
        ProfilePhotoDownloader.download(activity, UserPrefs.getUsername(), new ImageDownloadCallback(activity));
    }

}
