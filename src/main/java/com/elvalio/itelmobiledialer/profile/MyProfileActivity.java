/*
 * Shows the user's profile: account balance, an online/offline icon, the profile picture, and a
 * ViewPager whose page stays in step with a TabLayout through the two listener callbacks. A new
 * picture comes from the camera (request 50) or the gallery (request 52) and is passed to
 * performCrop, which starts the crop activity (request 203); if cropping cannot start, the
 * uncropped image is uploaded directly. A cropped result goes to uploadImage, whose callback
 * reloads the picture. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, updates the status icon and balance. Permission results 4 and 1 start the camera or
 * the gallery, or offer the app settings.
 */
package com.elvalio.itelmobiledialer.profile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.prefs.UserPrefs;

import com.babilonm.app.R;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CameraUtils;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

import permissions.PermissionUtils;

import listeners.HomeUpClickListener;
import listeners.ProfilePictureClickListener;

import broadcast.LocalBroadcaster;

public class MyProfileActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
		TabLayout.OnTabSelectedListener {

	/**
	 * Page shown when the starting intent carries no "go_to_tab" extra.
	 */
	public static final int INITIAL_TAB = 0;
	public ImageView profilePictureView;
	/**
	 * Set by launchCamera before the camera starts; the camera writes its image to this Uri, so
	 * the code-50 result reads it from here and not from the returned intent.
	 */
	public Uri cameraImageUri = null;
	/**
	 * The image currently being processed: the camera or gallery Uri before cropping, and the
	 * cropped output after a successful crop.
	 */
	public Uri selectedImageUri;
	public ImageView homeUpView, onlineStatusIcon;
	public TextView balanceView;
	public ViewPager viewPager;
	public TabLayout tabLayout;
	/**
	 * Created together with the activity, so the same instance registered in onCreate is the one
	 * unregistered in onDestroy.
	 */
	public ProfileUpdateReceiver profileUpdateReceiver = new ProfileUpdateReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile_activity_layout);

		/* Load preferences */
		SharedPreferences preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		String username = UserPrefs.getUsername();
		String password = UserPrefs.getPassword();

		Intent intent = getIntent();
		// With an extra of 2, for example, the pager opens on its third page.
		int tabIndex = intent.getIntExtra("go_to_tab", MyProfileActivity.INITIAL_TAB);

		// One filter covers both actions; the receiver tells the messages apart by their extras,
		// not by the action.
		IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
		intentFilter.addAction("com.elvalio.dialer.dialpad_intent_filter");
		LocalBroadcaster.getInstance(this).registerReceiver(profileUpdateReceiver, intentFilter);

		/* All views */
		homeUpView = findViewById(R.id.ivHomeUp);
		profilePictureView = findViewById(R.id.ivProfilePicture);
		onlineStatusIcon = findViewById(R.id.ivBulb);
		balanceView = findViewById(R.id.tvAccountBalance);

		homeUpView.setOnClickListener(new HomeUpClickListener(this));
		profilePictureView.setOnClickListener(new ProfilePictureClickListener(this));

		/* Balance */
		String accountBalance = SIPProvider.accountBalance;
		// An empty or null balance hides the balance view instead of showing "$".
		showBalance(accountBalance);

		/* Status */
		setOnlineStatusIcon(SIPProvider.registered);

		loadProfilePicture();

		/* Pager and tabs */
		viewPager = findViewById(R.id.viewPager);
		tabLayout = findViewById(R.id.tabLayout);
		viewPager.addOnPageChangeListener(this);
		tabLayout.addOnTabSelectedListener(this);
		// If tabIndex differs from the current page, this fires onPageSelected, which selects the
		// matching tab.
		viewPager.setCurrentItem(tabIndex);
	}

	public void setOnlineStatusIcon(boolean newStatus) {
		// Guards against calls made before onCreate has looked up the icon.
		if (onlineStatusIcon != null) {
			if (newStatus) {
				onlineStatusIcon.setImageResource(R.drawable.ic_menu_online);
			} else {
				onlineStatusIcon.setImageResource(R.drawable.ic_menu_offline);
			}
		}
	}

	/* Profile update broadcast receiver */
	public class ProfileUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only one key is handled per broadcast, and the registration key is checked first; an
			// empty balance string is ignored, so the last shown balance stays on screen.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					boolean reg = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
					setOnlineStatusIcon(reg);
				} else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					String balance = bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
					if (!TextUtils.isEmpty(balance)) {
						showBalance(balance);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registration in onCreate so the broadcaster does not keep a reference to
		// this destroyed activity.
		LocalBroadcaster.getInstance(this).unregisterReceiver(profileUpdateReceiver);
	}

	public void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// With a null listener the OK button simply dismisses the dialog.
		builder.setNeutralButton(android.R.string.ok, null);
		Timber.d("Showing alert dialog: " + message);
		builder.create().show();
	}

	public void launchCamera() {
		final CameraUtils.MediaFileType mediaFileType = CameraUtils.MediaFileType.IMAGE;
		// The Uri of a new image file that the camera app fills; onActivityResult for code 50
		// later deletes it through the content resolver.
		cameraImageUri = CameraUtils.createMediaFileUri(mediaFileType, this);
		// The file:// output Uri is allowed only without the VM policy's file Uri check.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		/* Create the Intent for camera and set output path */
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		/* Make sure the intent is handled */
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			/* Put Uri as extra in intent */
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

			// Request code 50 is matched in onActivityResult to the camera branch.
			startActivityForResult(cameraIntent, 50);
		} else {
			AppLog.error("No default camera found");
		}
	}

	public void pickImageFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 52 is matched in onActivityResult to the gallery branch.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				52);
	}

	/**
	 * Starts a square crop with guidelines whose JPEG output, at quality 100 and resized to fit
	 * within 500x500, goes to a new file from NetworkUtil.createImageFile. It returns true once
	 * the crop activity has started with request code 203. Any exception on the way ends in an
	 * alert and false, and the callers then upload the uncropped image.
	 */
	public boolean performCrop(Uri source) {
		try {

			Uri cropImageUri = null;
			try {
				// If this throws, cropImageUri stays null and cropping still goes ahead with that
				// output Uri.
				File cropImageFile = NetworkUtil.createImageFile(this);
				cropImageUri = Uri.fromFile(cropImageFile);
			} catch (IOException e) {
				Timber.e("Exception creating Image File in performCrop - " + e);
				e.printStackTrace();
			}
			CropImageOptions cropImageOptions = new CropImageOptions();
			cropImageOptions.guidelines = CropImageView.Guidelines.ON;
			cropImageOptions.outputUri = cropImageUri;
			cropImageOptions.outputCompressQuality = 100;
			cropImageOptions.outputCompressFormat = Bitmap.CompressFormat.JPEG;
			CropImageView.RequestSizeOptions requestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
			cropImageOptions.outputRequestWidth = 500;
			cropImageOptions.outputRequestHeight = 500;
			cropImageOptions.outputRequestSizeOptions = requestSizeOptions;
			cropImageOptions.aspectRatioX = 1;
			cropImageOptions.aspectRatioY = 1;
			cropImageOptions.fixAspectRatio = true;
			cropImageOptions.fixAspectRatio = true;
			// An exception from the option checks falls to the outer catch, giving the alert and a
			// false result.
			cropImageOptions.validate();
			cropImageOptions.validate();

			Intent intent = new Intent();

			intent.setClass(this, CropImageActivity.class);
			// The crop activity reads its source image and its options from these two extras.
			intent.putExtra("CROP_IMAGE_EXTRA_SOURCE", source);
			intent.putExtra("CROP_IMAGE_EXTRA_OPTIONS", cropImageOptions);
			startActivityForResult(intent, 203);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		showAlertDialog(getString(R.string.error_image_cropping_not_supported));
		return false;
	}

	public void loadProfilePicture() {
		final File profilePictureFile = FileTransferTask.getProfilePictureFile(this, null);

		// Called from onCreate before layout, the view has not been measured yet, so these sizes
		// can be 0.
		final int height = profilePictureView.getHeight();
		final int width = profilePictureView.getWidth();

		Bitmap bitmap = FileTransferTask.decodeSampledBitmap(profilePictureFile.getAbsolutePath(), width, height);
		// A null bitmap, such as when no picture has been stored yet, leaves the view's current
		// image in place.
		if (bitmap != null) {
			profilePictureView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Timber.d("Request Code: " + requestCode + " Result Code: " + resultCode);
		if (requestCode == 50) {
			if (resultCode == RESULT_OK) {
				// Without a Uri from launchCamera there is no file to crop or upload, so only an
				// error is logged.
				if (cameraImageUri != null) {
					selectedImageUri = cameraImageUri;
					if (performCrop(selectedImageUri)) {
						Timber.d("Crop supported");
					} else {
						uploadImage(selectedImageUri);
					}
					// The captured file is deleted once it has been handed to the crop or the
					// upload; any failure to delete is only printed.
					final Uri capturedImage = cameraImageUri;
					try {
						this.getContentResolver().delete(capturedImage, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					AppLog.error(getString(R.string.error_no_image_selected));
				}
			}
		} else if (requestCode == 52) {

			// A gallery result needs RESULT_OK and a data Uri; otherwise nothing happens and the
			// current picture stays.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				final Uri giveImage = data.getData();
				if (giveImage != null) {

					selectedImageUri = giveImage;
					if (performCrop(selectedImageUri)) {
						Timber.d("Crop supported");
					} else {
						uploadImage(selectedImageUri);
					}
				} else {
					AppLog.error(getString(R.string.error_no_image_selected));
				}

			}
		} else if (requestCode == 203) {
			try {
			// A missing crop result makes the later result.getUri() throw, which the surrounding
			// catch absorbs.
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
				if (resultCode == RESULT_OK) {
					selectedImageUri = result.getUri();
					if (selectedImageUri != null) {
						uploadImage(selectedImageUri);
					} else {

						// A successful crop with no output Uri has nothing to upload, so the user
						// is told cropping failed.
						showAlertDialog(getString(R.string.error_image_cropping_failed));
						Timber.d("Cropped uri  null ");
					}
				} else if (resultCode == RESULT_CANCELED) {
					Timber.d("Cropping was canceled ");
					// Cancelling the crop only shows a toast; selectedImageUri keeps the pre-crop
					// Uri and no upload happens.
					Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
				}

				// On success this is the cropped file. Otherwise it still holds the URI chosen
				// before cropping, so nothing is deleted.
				final Uri capturedImage = selectedImageUri;
				if (resultCode == RESULT_OK && capturedImage != null) {
					try {
						this.getContentResolver().delete(capturedImage, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		/* Making sure its PERMISSIONS_REQUEST_CAMERA */
		if (requestCode == 4) {
			Timber.i("Received response for required permissions makeRequest.");
			/* Check if any of the permissions were not granted */
			if (PermissionUtils.isAllGranted(grantResults)) {
				Timber.i("All required permissions have been granted, starting DialerService.");
				launchCamera();
			} else {
				Timber.i("Permissions were NOT granted. Showing exit dialog");
				/* requires Marshmallow or newer */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					showPermissionSettingsDialog();
				}
			}
		} else if (requestCode == 1) {
			/* Request code is permissions for accessing phone storage */
			Timber.i("Received response for required permissions makeRequest.");
			if (PermissionUtils.isAllGranted(grantResults)) {
				Timber.i("All required permissions have been granted, starting DialerService.");
				pickImageFromGallery();
			} else {
				Timber.i("Permissions were NOT granted. Showing exit dialog");
				/* requires Marshmallow or newer */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					showPermissionSettingsDialog();
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void showPermissionSettingsDialog() {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("You did not grant required permissions. You can grant them from application settings.");
			dialog.setNegativeButton("Cancel", null);
			// Opens this app's system details page, where the user can grant the permissions by
			// hand.
			dialog.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", getPackageName(), null));
					// Needed to start an activity in a new task outside this one.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					dialog.dismiss();
				}
			});
			// Not cancelable, so the user has to choose Cancel or App settings.
			dialog.setCancelable(false);
			dialog.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// getTabAt returns null when the position is beyond the tab count, and then no tab is
		// selected.
		TabLayout.Tab tab = tabLayout.getTabAt(position);
		if (tab != null) {
			tab.select();
		}
	}


	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		int position = tab.getPosition();
		// Selecting a tab moves the pager; setting the page it already shows fires no
		// onPageSelected, so the two listeners do not call each other in a loop.
		viewPager.setCurrentItem(position);
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	public void showBalance(String balance) {
		// Null or empty hides the view; "12.50" is shown as "$12.50".
		if (balance != null && balance.length() > 0) {
			balanceView.setVisibility(View.VISIBLE);
			balanceView.setText(String.format("$%s", balance));
		} else {
			balanceView.setVisibility(View.GONE);
		}
	}

	/**
	 * Every exception is swallowed here. After the upload the callback shows the new picture.
	 */
	public void uploadImage(Uri imageUri) {
		// Reads the stored credentials and hands them, the image Uri and the picture view to
		// FileTransferTask together with the profile picture URL held in FileTransferTask.
		try {
			final String username = UserPrefs.getUsername();
			final String password = UserPrefs.getPassword();
			final FileTransferTask fileTransferTask = new FileTransferTask(this);
			final FileTransferTask.ProfileUpdateCallback callback = new FileTransferTask.ProfileUpdateCallback() {
				@Override
				public void onProfilePictureUploaded() {
					// After the upload this re-decodes the stored profile picture file and puts it
					// into the view.
					loadProfilePicture();
				}
			};
			final String profilePictureUrl = FileTransferTask.profilePictureUrl;
			fileTransferTask.uploadProfilePicture(profilePictureUrl, profilePictureView, username, password, this, imageUri, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
