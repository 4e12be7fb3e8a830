/*
 * Loads the current name and photo, lets the user take or pick a new photo that is cropped to a
 * square, and saves both through ProfileApi. save starts the name update and, when a cropped file
 * exists, the picture upload, then polls updateProgress on a Timer while a progress dialog covers
 * the screen. Camera and gallery results reach onActivityResult, which sends them to the cropper
 * under request 203.
 */
package com.elvalio.itelmobiledialer.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;

import java.io.File;
import java.util.Timer;

import api.ProfileApi;
import app.prefs.UserPrefs;
import listeners.ResponseListener;
import permissions.PermissionUtils;
import photo.ProfilePhotoDownloader;
import timber.log.Timber;

/**
 * Edits the own name and picture. Saving sends the name (60 of the progress) and the new picture
 * (the other 40); ProfileProgressTimerTask waits up to 40 s for both.
 */
public class EditProfileActivity extends BaseActivity {

    public Uri capturedImageUri;
    public ImageView profileImageView;
    public EditText nameField;
    /**
     * Set only by a successful crop; while it is null, save skips the picture upload.
     */
    public File croppedImage;
    public long updateStartTime;
    public int updateProgress;
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_layout);
        findViewById(R.id.ivClose).setOnClickListener(new EditProfileFinishClickListener(this));
        profileImageView = findViewById(R.id.ivProfilePicture);
        nameField = findViewById(R.id.etName);
        nameField.setText(UserPrefs.getFullName());
        String[] items = {getString(R.string.takeNewPhoto), getString(R.string.selectFromGallery)};
        profileImageView.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(R.string.chooseMethod)
                .setItems(items, new PickImageOptionListener(this)).show());
        findViewById(R.id.bSave).setOnClickListener(v -> save());
        ProfilePhotoDownloader.download(this, UserPrefs.getUsername(), new ProfileImageLoadCallback(this));
    }

    public void save() {
        String name = nameField.getText().toString().trim();
        ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.uploading), true, false);
        updateStartTime = System.currentTimeMillis();
        // Without a new picture its 40 counts as done at once, so the name update's 60 alone
        // brings the total to 100.
        updateProgress = croppedImage == null ? 40 : 0;
        ProfileApi.updateProfile(name, UserPrefs.getString("emailaddress", ""), null, new ProfileUpdateCallback(this, name));
        if (croppedImage != null) {
            ProfileApi.uploadProfileImage(croppedImage.getPath(), new ResponseListener() {
                @Override
                public void onSuccess() {
                    updateProgress += 40;
                }

                // A failed upload adds nothing, so the progress stays short of its full amount.
                @Override
                public void onFailure() {
                }
            });
        }
        // First check after 500 ms, then every 500 ms, on the Timer's own thread.
        new Timer().schedule(new ProfileProgressTimerTask(this, progressDialog), 500, 500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled camera, gallery or crop results are dropped without changing anything.
        if (resultCode != RESULT_OK) return;
        try {
            // Request 50 crops the camera shot at capturedImageUri and 52 the gallery pick in
            // data; both go to the cropper as a 500 by 500 square JPEG at full quality, written to
            // a new image file.
            if (requestCode == 50 || requestCode == 52) {
                File cropTarget = NetworkUtil.createImageFile(this);
                CropImageOptions options = new CropImageOptions();
                options.outputUri = Uri.fromFile(cropTarget);
                options.outputCompressFormat = Bitmap.CompressFormat.JPEG;
                options.outputCompressQuality = 100;
                options.outputRequestWidth = 500;
                options.outputRequestHeight = 500;
                options.fixAspectRatio = true;
                startActivityForResult(new Intent(this, CropImageActivity.class)
                        .putExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE, requestCode == 50 ? capturedImageUri : data.getData())
                        .putExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS, options), 203);
            } else if (requestCode == 203) {
                Uri croppedUri = CropImage.getActivityResult(data).getUri();
                // The crop was told to write to a file uri, so its path names the cropped file on
                // disk.
                croppedImage = new File(croppedUri.getPath());
                profileImageView.setImageURI(croppedUri);
            }
        } catch (Exception e) {
            // Any failure here, such as an image file that cannot be made, is only logged.
            Timber.e(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.isAllGranted(grantResults)) {
            // After a grant the chosen action runs again: request 4 repeats item 0, take a new
            // photo, and any other request item 1, select from gallery.
            new PickImageOptionListener(this).onClick(null, requestCode == 4 ? 0 : 1);
        }
    }
}
