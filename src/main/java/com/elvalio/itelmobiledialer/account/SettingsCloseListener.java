package com.elvalio.itelmobiledialer.account;

import android.view.View;

/**
 * This class handles clicks of the button itself. It is responsible for closing the activity.
 */
public final class SettingsCloseListener implements View.OnClickListener {
  public final SettingsActivity activity; // The activity this button belongs to

  public SettingsCloseListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    // Only closes the activity; nothing is saved here.
    activity.finish();
  }
}
