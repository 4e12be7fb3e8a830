/*
 * Reacts to the profile picture download for the profile screen. When an image is ready, it is
 * decoded at the picture view's current width and height, shown, and the progress dialog is
 * closed. When the download finishes, the activity's own photo setter is posted to the main thread
 * with a 400 ms delay. Progress is only logged.
 */
package signup.callbacks;

import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;

import timber.log.Timber;

import download.DownloadListener;

public final class ImageDownloadCallback implements DownloadListener {

    public final ProfileInfoUpdateActivity activity;

    public ImageDownloadCallback(ProfileInfoUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadFinished() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> activity.setProfilePhoto(), 400);
    }

    @Override
    public void onImageReady(String imagePath) {
        activity.profilePictureView.setImageBitmap(FileTransferTask.decodeSampledBitmap(imagePath,
                activity.profilePictureView.getWidth(), activity.profilePictureView.getHeight()));
        activity.progressDialog.dismiss();
    }

    @Override
    public void onProgress(int percent) {
        Timber.i("Profile Image Download Progress =" + percent);
    }
}
