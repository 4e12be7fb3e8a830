package com.elvalio.itelmobiledialer.account;

import download.DownloadListener;

/**
 * This class handles what to do when we complete the profile picture download.
 */
public final class ProfileImageLoadCallback implements DownloadListener {

  public final EditProfileActivity activity; // The activity this belongs to

  public ProfileImageLoadCallback(EditProfileActivity activity) {
    this.activity = activity;
  }

  /**
   * This will be executed when downloading the profile photo finishes successfully. It posts a
   * task that decodes the downloaded bitmap and shows it.
   */
  @Override
  public void onImageReady(String s){
    // post() runs the task on the view's UI thread, which is where setImageBitmap has to be
    // called.
    activity.profileImageView.post(new LoadProfileImageTask(this));
  }

  /**
   * Progress and failure are ignored, so a failed download leaves the current image unchanged.
   */
  @Override
  public void onProgress(int i) {

  }

  @Override
  public void onDownloadFinished() {

  }

}
