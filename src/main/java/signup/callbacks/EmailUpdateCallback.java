/*
 * Handles the server reply to a profile name and email update made from the profile screen. When
 * the reply parses with status 0, it stores the name and email in user preferences and moves on to
 * the dialer. For any other status, it closes the activity's progress dialog, re-enables its
 * confirm button and shows an error toast. A reply that is not valid JSON or has no integer status
 * shows the same error but still goes to the dialer. A request failure does the same.
 */
package signup.callbacks;

import android.widget.Toast;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiCallback;
import app.prefs.UserPrefs;

public final class EmailUpdateCallback implements ApiCallback {

    /**
     * The screen whose progress dialog, confirm button and dialer navigation this callback drives.
     */
    public final ProfileInfoUpdateActivity activity;
    public final String userName;
    public final String emailAddress;

    public EmailUpdateCallback(
            ProfileInfoUpdateActivity activity, String userName, String emailAddress) {
        this.activity = activity;
        this.userName = userName;
        this.emailAddress = emailAddress;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            // Only status 0 saves the name and email. Any other status stays on this screen,
            // shows the error and lets the user save again.
            if (status == 0) {
                UserPrefs.setFullName(userName);
                UserPrefs.putString("emailaddress", emailAddress);
                ProfileInfoUpdateActivity.goToDialer(activity);
            } else {
                activity.progressDialog.dismiss();
                activity.confirmButton.setEnabled(true);
                Toast.makeText(activity, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(activity, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
            ProfileInfoUpdateActivity.goToDialer(activity);
        }
    }

    /**
     * A cancel does nothing here, so the progress dialog and the confirm button stay as they were.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onFailure(String response) {
        Toast.makeText(activity, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
        ProfileInfoUpdateActivity.goToDialer(activity);
    }
}
