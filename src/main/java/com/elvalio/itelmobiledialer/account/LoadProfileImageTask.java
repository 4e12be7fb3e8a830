package com.elvalio.itelmobiledialer.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;

/**
 * Loads the stored profile picture and shows it. Posted when downloading the profile picture
 * has finished.
 */
public final class LoadProfileImageTask implements Runnable {

  public final ProfileImageLoadCallback owner;

  /**
   * Initializes this task.
   * @param owner The class which started this task
   */
  public LoadProfileImageTask(ProfileImageLoadCallback owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // decodeFile returns null when the file is missing or cannot be decoded.
    final Bitmap  bitmap= BitmapFactory.decodeFile(FileTransferTask.getProfilePictureFile(owner.activity,null).getAbsolutePath());
    // On null, the view keeps whatever image it already shows.
    if (bitmap != null) {
      owner.activity.profileImageView.setImageBitmap(bitmap);
    }
  }
}
