/*
 * Handles the server reply to a full-name update from the edit profile activity. When the reply is
 * JSON with status 0, it saves the submitted value as the user's full name and adds 60 to the
 * activity's updateProgress. The progress timer task checks that field against 100. Every other
 * outcome shows the same error toast and leaves progress unchanged.
 */
package com.elvalio.itelmobiledialer.account;

import android.widget.Toast;

import app.prefs.UserPrefs;

import com.babilonm.app.R;

import api.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileUpdateCallback implements ApiCallback {
    public final EditProfileActivity activity;
    public final String profileValue;

    public ProfileUpdateCallback(EditProfileActivity activity, String profileUpdateValue) {
        this.activity = activity;
        profileValue = profileUpdateValue;
    }

    @Override
    public final void onSuccess(String response) {
        try {
            // Only status 0 saves the name; any other, missing or non-numeric status shows the
            // error toast.
            if (new JSONObject(response).getInt("status") != 0) {
                Toast.makeText(activity, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
                return;
            }
            UserPrefs.setFullName(profileValue);
            activity.updateProgress += 60;
        } catch (JSONException e) {
            Toast.makeText(activity, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onFailure(String error) {
        Toast.makeText(activity, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onCancel() {
        // no implementation
    }
}
