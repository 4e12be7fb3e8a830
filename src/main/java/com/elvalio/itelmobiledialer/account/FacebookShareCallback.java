/*
 * Reports the outcome of a Facebook share to the user through the owning activity's showMessage.
 * Unlike the login callback, none of these methods finish the activity.
 */
package com.elvalio.itelmobiledialer.account;

import com.babilonm.app.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

/**
 * This class is used to handle share actions of FB.
 */
public final class FacebookShareCallback implements FacebookCallback {

	public final FacebookSharingActivity activity; // The activity this belongs to

	public FacebookShareCallback(FacebookSharingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(Object o) {
		// A result with no post id is reported as failed, even though the SDK called onSuccess.
		if (((Sharer.Result) o).getPostId() != null) {
			activity.showMessage(activity.getString(R.string.successful));
		} else {
			activity.showMessage(activity.getString(R.string.failed));
		}
	}

	@Override
	public void onCancel() {
		activity.showMessage(activity.getString(R.string.cancelled));
	}

	@Override
	public void onError(FacebookException error) {
		activity.showMessage(activity.getString(R.string.error) + " " + error.getMessage());
	}
}
