/*
 * Takes the Facebook Graph reply for the signed-in user and fills the profile screen from it. The
 * user id builds the large profile picture URL, and Glide loads that URL asynchronously as a 256
 * by 256 bitmap. Once the bitmap is ready, it is shown, written as a JPEG file, passed to the
 * media scanner and handed to the activity's crop step. The name and email fields are filled in
 * this same call, without waiting for the picture. The progress dialog, when one is given, is
 * dismissed by whichever way the picture load ends.
 */
package signup.callbacks;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class FacebookPhotoCallback implements GraphRequest.GraphJSONObjectCallback {

    public final ProfileInfoUpdateActivity activity;
    /**
     * Only the picture load outcomes dismiss this dialog; filling the name and email never touches
     * it.
     */
    public final ProgressDialog progressDialog;

    public FacebookPhotoCallback(ProfileInfoUpdateActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        Timber.tag("facebookAPILog").d(response.toString());
        try {
            // A missing id throws straight to the outer catch, so neither the picture load nor the
            // text fields are set.
            String id = object.getString("id");
            try {
                URL profilePicUrl = new URL("http://graph.facebook.com/" + id + "/picture?type=large");
                Timber.tag("facebookAPILog").d(profilePicUrl + "");

                // The target asks Glide for a bitmap of 256 by 256. The overrides below are
                // Glide's callbacks, which may run after onCompleted has returned.
                Glide.with(activity).asBitmap().load(profilePicUrl).into(new CustomTarget<Bitmap>(256, 256) {
                    @Override
                    public void onResourceReady(Bitmap profilePic, Transition<? super Bitmap> transition) {
                        activity.profilePictureView.setImageBitmap(profilePic);

                        Uri scannedImage = null;

                        try {
                            // The file name is fixed, so each picture saved here replaces the
                            // previous one in the image directory.
                            File file = new File(ImageUtil.getImageDirectory(), "myProfilePicture.jpg");
                            FileOutputStream fOut = new FileOutputStream(file);

                            // Quality 100 is the top JPEG setting, and the bitmap is written at
                            // the size Glide delivered.
                            profilePic.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.close();

                            scannedImage = Uri.fromFile(file);

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.logException(e);
                        }

                        // This stays null when writing the file fails. That clears any earlier
                        // upload URI and skips the scan and the crop.
                        activity.uploadImageUri = scannedImage;

                        if (activity.uploadImageUri != null) {
                            // Registers the saved file with the media scanner; MediaScanListener
                            // only logs the result.
                            MediaScannerConnection.scanFile(activity, new String[]{activity.uploadImageUri.getPath()}, null, new MediaScanListener());
                            activity.performCrop(activity.uploadImageUri);
                        }
                        // The progress dialog is closed on success, on load failure, on clear and on a
                        // bad URL. The null check lets a caller pass no dialog.
                        if(progressDialog != null) progressDialog.dismiss();
                    }

                    @Override
                    public void onLoadCleared(Drawable drawable) {
                        if(progressDialog != null) progressDialog.dismiss();
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if(progressDialog != null) progressDialog.dismiss();
                    }

                });

            } catch (MalformedURLException e) {
                if(progressDialog != null) progressDialog.dismiss();
                e.printStackTrace();
            }

            // Both keys are read before either field is set, so a missing name or email throws and
            // leaves both fields unchanged.
            String name = object.getString("name");
            String email = object.getString("email");
            Timber.tag("facebookAPILog").d("name = " + name);
            Timber.tag("facebookAPILog").d("Email = " + email);

            activity.nameEditText.setText(name);
            activity.emailEditText.setText(email);
            // Puts the cursor at the end of each field's new text.
            activity.nameEditText.setSelection(activity.nameEditText.getText().length());
            activity.emailEditText.setSelection(activity.emailEditText.getText().length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
