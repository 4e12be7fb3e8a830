package com.elvalio.itelmobiledialer.account;

import android.view.View;

/**
 * Shares the content, sets the pending operation and closes the activity when clicked.
 */
public final class FacebookShareButtonListener implements View.OnClickListener {

  public final FacebookSharingActivity activity; // The activity this button belongs to

  public FacebookShareButtonListener(FacebookSharingActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.shareContent();
    // Set after shareContent, so FacebookLoginCallback repeats shareContent if a login completes
    // afterwards.
    FacebookSharingActivity.pendingOperation = 1;
    activity.finish();
  }
}
