package com.elvalio.itelmobiledialer.account;

import android.view.View;

/**
 * Runs {@link FacebookSharingActivity#shareLink} when the view is clicked.
 */
public final class FacebookLoginButtonListener implements View.OnClickListener {

  public final FacebookSharingActivity activity; // The activity this button belongs to

  public FacebookLoginButtonListener(FacebookSharingActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
	  // Static call; the activity is passed in as an argument.
	  FacebookSharingActivity.shareLink(activity);
  }
}
