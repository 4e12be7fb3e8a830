/*
 * Runs the profile picture request on a new background thread and reports back on the main looper.
 * The raw bytes from RequestManager are checked by decoding them as a bitmap, then written to the
 * file FileTransferTask picks for the user.
 */
package photo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import api.ProfileApi;
import app.prefs.UserPrefs;
import download.DownloadListener;
import network.RequestManager;
import timber.log.Timber;

/**
 * Downloads a user's profile picture (requesttype downloadImage) into its profile picture file.
 * onImageReady is called only when an image arrived; onDownloadFinished always.
 */
public final class ProfilePhotoDownloader {

    public static void download(Context context, String user, DownloadListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("requesttype", "downloadImage");
                params.put("targetUsername", user);
                byte[] image = RequestManager.getInstance().call(ProfileApi.baseUrl, params, null, ProfileApi.getHeaders());
                // Bytes that do not decode are not saved, and onImageReady is not posted for them.
                // A null array would throw here, and the catch below logs that failure.
                if (BitmapFactory.decodeByteArray(image, 0, image.length) != null) {
                    // For the signed-in username, null is passed in place of the name, so
                    // FileTransferTask chooses the own-picture file.
                    File file = FileTransferTask.getProfilePictureFile(context, user.equals(UserPrefs.getUsername()) ? null : user);
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(image);
                    }
                    mainHandler.post(() -> listener.onImageReady(file.getPath()));
                }
            } catch (Exception e) {
                Timber.e(e, "Profile picture download failed");
            }
            // This sits after the try/catch, so it is posted on success, on undecodable bytes and
            // on any exception. It goes to the same main handler after any onImageReady, so it
            // always arrives second.
            mainHandler.post(listener::onDownloadFinished);
        }).start();
    }
}
