package com.elvalio.itelmobiledialer.account;

import android.view.View;

/**
 * This class handles clicks of the button itself. It is responsible for closing the activity.
 */
public final class NotificationSettingsCloseListener implements View.OnClickListener {
  public final NotificationSettingsActivity activity; // The activity this button belongs to

  public NotificationSettingsCloseListener(NotificationSettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    // Only closes the activity; nothing on this screen is saved here.
    activity.finish();
  }
}
