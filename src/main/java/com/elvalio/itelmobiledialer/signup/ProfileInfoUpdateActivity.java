/*
 * Lets the user set a display name, an optional email and a profile picture, then saves them
 * through ProfileApi. onCreate shows a blocking progress dialog and sends a getProfileInfo request
 * to ProfileNameCallback; setProfilePhoto dismisses that dialog and shows the stored picture. A
 * picture is taken by camera (request 50) or gallery (request 52), goes through CropImageActivity
 * (request 203) when it can start, and ends in uploadImageUri, which save uploads before the
 * profile update. A Facebook login button, started again through getInfoFromFacebook, runs a Graph
 * "me" request handled by FacebookPhotoCallback.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.prefs.UserPrefs;
import app.prefs.Prefs;
import app.locale.LocaleHelper;
import permissions.PermissionUtils;
import broadcast.LocalBroadcaster;
import listeners.ResponseListener;
import api.ProfileApi;
import network.RequestManager;

import com.babilonm.app.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.dialer.DialPadActivity;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CameraUtils;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import signup.callbacks.EmailUpdateCallback;
import signup.callbacks.SaveClickListener;
import signup.callbacks.PhotoPickerClickListener;
import signup.callbacks.NameLengthWatcher;
import signup.callbacks.ProfileNameCallback;
import signup.callbacks.FacebookPhotoCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Objects;

import timber.log.Timber;

/**
 * ProfileInfoUpdateActivity class is an activity for editing the profile data.
 *
 * */

public class ProfileInfoUpdateActivity extends BaseActivity {

    public static final int DEFAULT_CODE = 0;

    /**
     * Null means no new picture is pending, so save sends only the name and email. Otherwise it
     * holds a file Uri whose path is read as a File when uploading.
     */
    public Uri uploadImageUri = null;

    public EditText nameEditText;
    public EditText emailEditText;
    /**
     * Holds the fetch dialog from onCreate until save replaces it with the upload dialog.
     * onDestroy dismisses whichever one is held at that time.
     */
    public ProgressDialog progressDialog;

    public Button confirmButton;
    public RoundedImageView profilePictureView;

    public CallbackManager callbackManager;
    public LoginButton facebookLoginButton;

    /**
     * Most recently picked or cropped image. After a crop result, the Uri held here is passed to
     * the content resolver for deletion only when it is the camera capture.
     */
    public Uri selectedImageUri;

    /**
     * Set by openCamera before the capture starts, because the camera writes to this Uri and the
     * request 50 result reads it from here.
     */
    public Uri cameraImageUri = null;

    /**
     * Starts at 30 in onCreate and is handed to no other code in this activity.
     */
    public TextView characterLeftText;
    public View photoHintView;

    /**
     * The profile-updated flag is written only when UserPrefs.prefs is loaded. The dialer
     * then starts with CLEAR_TOP and this activity finishes, so Back does not return here.
     */
    public static void goToDialer(ProfileInfoUpdateActivity activity) {
        Objects.requireNonNull(activity);
        SharedPreferences preferences = UserPrefs.prefs;
        if (preferences != null) {
            preferences.edit().putBoolean("KEY_PROFILE_INFO_UPDATED", true).apply();
        }
        Intent intent = new Intent(activity, DialPadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tells DialPadActivity that no backup was restored on this path.
        intent.putExtra("KEY_IS_BACK_UP_RESTORED", false);
        activity.startActivity(intent);
        activity.finish();
    }

    public final void showAlert(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // A null listener means the OK button only closes the dialog.
        builder.setNeutralButton(android.R.string.ok, null);

        Timber.d("Showing alert dialog: " + message);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs after the picture download: shows the stored own picture, if any, and ends the fetch
     * dialog whether or not a picture came.
     */
    public final void setProfilePhoto() {
        progressDialog.dismiss();
        // decodeFile returns null when the file is missing or cannot be decoded, so the
        // placeholder and hint stay visible.
        Bitmap bitmap = BitmapFactory.decodeFile(FileTransferTask.getProfilePictureFile(this, null).getAbsolutePath());
        if (bitmap != null) {
            profilePictureView.setImageBitmap(bitmap);
            photoHintView.setVisibility(View.GONE);
        }
    }

    public final void openCamera() {
        cameraImageUri = CameraUtils.createMediaFileUri(CameraUtils.MediaFileType.IMAGE, this);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no app that can take a picture, resolveActivity returns null and a message is shown
        // instead of failing at startActivityForResult.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(cameraIntent, 50);
        } else {
            AppLog.showMessage("No default camera found");
        }
    }

    public final void openGallery() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The picked image comes back to onActivityResult with code 52 as the result intent's
        // data.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 52);

    }

    public final boolean performCrop(Uri selectedImageUri) {
        boolean performCropSuccessful = true;
        try {

            // If the temporary file cannot be created, the failure is only logged and the crop
            // still starts with a null output Uri.
            Uri imageUri = null;
            try {
                File imageFile = NetworkUtil.createImageFile(this);
                imageUri = Uri.fromFile(imageFile);
            } catch (IOException e) {
                Timber.e("Exception creating Image File in performCrop - " + e);
                e.printStackTrace();
            }

            // RESIZE_INSIDE with 500 for both sides and a 1:1 ratio gives a square JPEG no larger
            // than 500 pixels a side. For example, a 1200×1200 crop is scaled down to 500×500, and
            // a 300×300 crop is left as it is.
            int requestedSize = 500;
            int cropWindowPercentage = 1;

            CropImageOptions options = new CropImageOptions();
            options.guidelines = CropImageView.Guidelines.ON;
            options.outputUri = imageUri;
            options.outputCompressQuality = 100;
            options.outputCompressFormat = Bitmap.CompressFormat.JPEG;
            options.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
            options.outputRequestWidth = requestedSize;
            options.outputRequestHeight = requestedSize;
            options.aspectRatioX = cropWindowPercentage;
            options.aspectRatioY = cropWindowPercentage;
            options.fixAspectRatio = true;
            if (true) {
                options.fixAspectRatio = true;
            }
            if (true) {
                // validate throws on inconsistent options, and the outer catch then reports the
                // crop as unsupported.
                options.validate();
            }
            if (true) {
                options.validate();
            }

            Intent intent = new Intent();
            intent.setClass(this, CropImageActivity.class);
            // The crop result comes back with code 203 and is parsed by
            // CropImage.getActivityResult.
            intent.putExtra("CROP_IMAGE_EXTRA_SOURCE", selectedImageUri);
            intent.putExtra("CROP_IMAGE_EXTRA_OPTIONS", options);
            startActivityForResult(intent, 203);
        } catch (Exception e) {
            e.printStackTrace();
            performCropSuccessful = false;
            showAlert(getString(R.string.error_image_cropping_not_supported));
        }

        // True means only that the crop screen was launched. The cropped image arrives later in
        // onActivityResult.
        return performCropSuccessful;
    }

    /**
     * Copies a content Uri into a new local image file so that later code can use its path as a
     * real file. It returns the source Uri unchanged when the stream cannot be opened or any step
     * throws.
     */
    private Uri copyToImageFile(Uri sourceUri) {
        try {
            File imageFile = NetworkUtil.createImageFile(this);
            InputStream in = getContentResolver().openInputStream(sourceUri);
            if (in == null) {
                return sourceUri;
            }
            OutputStream out = new FileOutputStream(imageFile);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            return Uri.fromFile(imageFile);
        } catch (Exception e) {
            Timber.e(e);
            return sourceUri;
        }
    }

    public final void showPermissionSettingsDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's own details page in system settings, where the user can
                    // grant the permissions by hand.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            // The dialog cannot be dismissed by Back or an outside tap, so the user must pick one
            // of the two buttons.
            builder.setCancelable(false);

            Dialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getInfoFromFacebook(View view) {
        Timber.tag("facebookAPILog").i("getInfoFromFacebook");
        // Simulates a tap on the login button, so the FacebookCallback registered in onCreate
        // receives the outcome.
        facebookLoginButton.performClick();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to the Facebook callback manager first, so a login started from the
        // button can finish before the request codes below are checked.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
        Timber.d("Request Code: " + requestCode + " Result Code: " + resultCode);

        if (requestCode == 50) {
            if (resultCode == RESULT_OK) {
                Uri imageUri = cameraImageUri;

                if (imageUri != null) {

                    selectedImageUri = imageUri;

                    boolean performCropSuccessful = performCrop(imageUri);
                    if (performCropSuccessful) {
                        Timber.d("Crop supported");
                    } else {
                        // When the crop screen cannot start, the uncropped capture is used as the
                        // upload and preview.
                        uploadImageUri = selectedImageUri;
                        ImageUtil.loadImage(this, uploadImageUri, profilePictureView);
                    }

                    try {
                        getContentResolver().delete(cameraImageUri, null, null);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    AppLog.showMessage(getString(R.string.error_no_image_selected));
                }
            }

        } else if (requestCode == 52) {

            if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                Uri imageUri = intent.getData();
                if (imageUri != null) {
                    selectedImageUri = imageUri;

                    boolean performCropSuccessful = performCrop(selectedImageUri);
                    if (performCropSuccessful) {
                        Timber.d("Crop supported");
                    } else {
                        // A gallery Uri is usually a content Uri whose getPath is not a file path.
                        // It is copied to a local file because save turns uploadImageUri.getPath()
                        // into a File.
                        uploadImageUri = copyToImageFile(selectedImageUri);
                        ImageUtil.loadImage(this, uploadImageUri, profilePictureView);
                    }
                } else {
                    AppLog.showMessage(getString(R.string.error_no_image_selected));
                }

            }
        } else if (requestCode == 203) {
            try {
                CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                if (resultCode == RESULT_OK) {
                    // On success, this replaces the camera or gallery Uri with the crop output, so
                    // the check below no longer matches the camera Uri.
                    selectedImageUri = result.getUri();

                    if (selectedImageUri != null) {
                        Uri resultUri = selectedImageUri;
                        uploadImageUri = resultUri;
                        ImageUtil.loadImage(this, resultUri, profilePictureView);
                    } else {
                        showAlert(getString(R.string.error_image_cropping_failed));
                        Timber.d("Cropped profileImageUri  null ");
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Timber.d("Cropping was canceled ");
                    Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
                }

                try {
                    // Example: after a camera shot, selectedImageUri equals cameraImageUri. If the
                    // crop is then canceled, it is left unchanged and the capture is deleted here,
                    // whereas a successful crop has already swapped in the output Uri.
                    if (selectedImageUri != null && selectedImageUri.equals(cameraImageUri)) {
                        getContentResolver().delete(selectedImageUri, null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else {
            // Request codes not handled here go to the base activity.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = AppConfig.getInstance().context;
        LocaleHelper.applyLanguage(getApplicationContext());
        // The Facebook SDK is initialized before setContentView, which inflates the login button.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.profile_info_update_layout);

        Handler handler = new Handler();

        nameEditText = findViewById(R.id.etName);
        emailEditText = findViewById(R.id.etEmail);

        confirmButton = findViewById(R.id.bConfirm);
        confirmButton.setOnClickListener(new SaveClickListener(ProfileInfoUpdateActivity.this));

        profilePictureView = findViewById(R.id.ivProfilePicture);
        findViewById(R.id.profilePhotoHolder).setOnClickListener(new PhotoPickerClickListener(ProfileInfoUpdateActivity.this));

        characterLeftText = findViewById(R.id.tvCharacterLeft);
        characterLeftText.setText(String.valueOf(30));

        nameEditText.addTextChangedListener(new NameLengthWatcher(ProfileInfoUpdateActivity.this));
        photoHintView = findViewById(R.id.hintPhoto);

        TextView tvOfferDetails = findViewById(R.id.tvOfferDetails);
        String offerDescriptionType1 = getString(R.string.offerDetailsType1);
        // The two-argument Html.fromHtml exists from API 24, and older versions fall back to the
        // one-argument form.
        tvOfferDetails.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(offerDescriptionType1, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(offerDescriptionType1));

        findViewById(R.id.offerHolder).setVisibility(View.GONE);
        findViewById(R.id.type2UserExtraData).setVisibility(View.GONE);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setMessage(getString(R.string.fetchingProfileInfo));
        // The dialog cannot be cancelled by the user, so the screen stays blocked until
        // setProfilePhoto or onDestroy dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        ProfileNameCallback profileNameCallback = new ProfileNameCallback(ProfileInfoUpdateActivity.this);
        String url = ProfileApi.baseUrl;
        HashMap<String, String> params = new HashMap<>();
        params.put("requesttype", "getProfileInfo");
        RequestManager.getInstance().sendRequest(ProfileApi.baseUrl, params, ProfileApi.getHeaders(), profileNameCallback);

        callbackManager = CallbackManager.Factory.create();
        // Clears any existing Facebook session, so each press of the button starts a new login and
        // permission prompt.
        LoginManager.getInstance().logOut();
        facebookLoginButton = findViewById(R.id.login_button);
        // Only email is requested, and it matches the email field asked of the Graph request
        // below.
        facebookLoginButton.setReadPermissions("email");
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback() {

            @Override
            public void onSuccess(Object o) {
                // The raw FacebookCallback hands over an Object, which is cast and passed to the
                // typed private overload.
                onSuccess((LoginResult) o);
            }

            @Override
            public void onCancel() {
                Timber.tag("facebookAPILog").i("onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Timber.tag("facebookAPILog").e("onError " + exception.getLocalizedMessage());
            }

            private void onSuccess(final LoginResult loginResult) {
                Timber.tag("facebookAPILog").i("onSuccess");
                // The dialog is handed to FacebookPhotoCallback and shown only after the request
                // has been queued with executeAsync.
                ProgressDialog dialog = new ProgressDialog(ProfileInfoUpdateActivity.this);
                dialog.setTitle(getString(R.string.please_wait));
                dialog.setMessage(getString(R.string.fetchingProfileInfo));
                dialog.setCancelable(false);
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new FacebookPhotoCallback(ProfileInfoUpdateActivity.this, dialog));

                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
                dialog.show();
            }
        });

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that may still be showing, so it does not outlive the activity
        // window.
        if (progressDialog != null)
            progressDialog.dismiss();
        // Runs on every destroy, including one caused by a configuration change.
        Prefs.putBoolean("SHOW_NOTIFICATION", true);
    }

    @Override
    public final void onBackPressed() {
        // Finishes without calling super.
        finish();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Code 4 leads to the camera and code 1 to the gallery once every permission is granted.
        if (requestCode == 4) {

            Timber.i("Received response for required permissions makeRequest.");
            if (PermissionUtils.isAllGranted(grantResults)) {
                Timber.i("All required permissions have been granted, starting DialerService.");
                openCamera();
            } else {
                Timber.i("Permissions were NOT granted. Showing exit dialog");
                // Runtime permissions exist only from API 23, so older versions show no settings
                // dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showPermissionSettingsDialog();
                }
            }
        } else if (requestCode == 1) {

            Timber.i("Received response for required permissions makeRequest.");
            if (PermissionUtils.isAllGranted(grantResults)) {
                Timber.i("All required permissions have been granted, starting DialerService.");
                openGallery();
            } else {
                Timber.i("Permissions were NOT granted. Showing exit dialog");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showPermissionSettingsDialog();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void save(View view) {

        // Disabling the view right away blocks a second tap while validation runs; each early
        // return re-enables confirmButton.
        view.setEnabled(false);
        final String name = nameEditText.getText().toString().trim();
        final String email = emailEditText.getText().toString().trim();

        if (name.length() == 0) {
            showAlert(getString(R.string.pleaseEnterName));
            confirmButton.setEnabled(true);
            return;

        } else if (email.length() != 0) {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showAlert(getString(R.string.please_enter_validEmail));
                confirmButton.setEnabled(true);
                return;
            }
        }

        // Storing this in the field lets onDestroy dismiss the upload dialog if the activity dies
        // mid-request.
        progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.uploading));
        if (uploadImageUri == null) {
            ProfileApi.updateProfile(name, email, null, new EmailUpdateCallback(ProfileInfoUpdateActivity.this, name, email));
        } else {
            // Both outcomes of the image upload go on to updateProfile, so the name and email are
            // sent even when the picture upload fails.
            ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onSuccess() {
                    ProfileApi.updateProfile(name, email, null, new EmailUpdateCallback(ProfileInfoUpdateActivity.this, name, email));
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                    intent.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
                    // Tells local receivers of the dashboard action that a profile picture
                    // changed.
                    LocalBroadcaster.getInstance(ProfileInfoUpdateActivity.this).sendBroadcast(intent);
                    File profilePicFile = FileTransferTask.getProfilePictureFile(ProfileInfoUpdateActivity.this, null);
                    Bitmap bitmap = BitmapFactory.decodeFile(profilePicFile.getAbsolutePath());
                    if (bitmap != null) {
                        profilePictureView.setImageBitmap(bitmap);
                        photoHintView.setVisibility(View.GONE);
                    }

                    // getPath works as a file path here because uploadImageUri holds a file Uri,
                    // either the crop output or a copy made by copyToImageFile.
                    File sourceFile = new File(uploadImageUri.getPath());
                    File destinationFile = FileTransferTask.getProfilePictureFile(ProfileInfoUpdateActivity.this, UserPrefs.getUsername());

                    try {
                        InputStream in = new FileInputStream(sourceFile);
                        // Copies the uploaded image into the picture file keyed by the current
                        // username; a failure is only logged.
                        OutputStream out = new FileOutputStream(destinationFile);
                        byte[] buf = new byte[1024];
                        int len;

                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                        in.close();
                    } catch (Exception e) {
                        Timber.i(e);
                    }
                }

                @Override
                public void onFailure() {
                    Toast.makeText(ProfileInfoUpdateActivity.this, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
                    ProfileApi.updateProfile(name, email, null, new EmailUpdateCallback(ProfileInfoUpdateActivity.this, name, email));
                }
            };
            // The upload takes a filesystem path, which is why every picture source is first
            // turned into a file Uri.
            ProfileApi.uploadProfileImage(uploadImageUri.getPath(), responseListener);
        }
    }

}
