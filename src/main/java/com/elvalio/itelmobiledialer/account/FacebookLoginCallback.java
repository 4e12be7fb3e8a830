package com.elvalio.itelmobiledialer.account;

import com.babilonm.app.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * This class is used to handle login-related actions of FB.
 */
public final class FacebookLoginCallback implements FacebookCallback {

	public final FacebookSharingActivity activity; // The activity this belongs to

	public FacebookLoginCallback(FacebookSharingActivity activity) {
		this.activity = activity;
	}

	/**
	 * Every outcome (success, cancel or error) ends by finishing the activity.
	 */
	@Override
	public void onSuccess(Object loginResult) {
		((LoginResult) loginResult).getAccessToken();

		// Resume the operation that was pending before logging in
		if (FacebookSharingActivity.pendingOperation == 1) {
			activity.shareContent();
		} else if (FacebookSharingActivity.pendingOperation == 2) {
			FacebookSharingActivity.shareLink(activity);
		}

		activity.finish();
	}

	@Override
	public void onCancel() {
		activity.showMessage(activity.getString(R.string.cancelled));
		activity.finish();
	}

	@Override
	public void onError(FacebookException error) {
		activity.showMessage(activity.getString(R.string.login_error) + " " + error.getMessage());
		activity.finish();
	}
}
