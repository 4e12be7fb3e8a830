/*
 * Asks for the audio and video permissions needed before a video call, reusing the startup layout
 * with its own message. When the grant button is tapped on API 23 or later with any of these still
 * missing, the activity sends one system request with code 111. Otherwise it returns RESULT_OK at
 * once. A full grant returns RESULT_OK, starts DialerService when the `openedFrom` extra names it,
 * and finishes. A denial shows an exit-or-settings dialog whose buttons are handled by separate
 * listener classes.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import permissions.PermissionUtils;
import permissions.VideoPermissionCancelListener;
import permissions.VideoPermissionSettingsListener;

import timber.log.Timber;

public class VideoPermissionRequestActivity extends BaseActivity {
    /**
     * Read from the "activity_opened_from" extra and null when that extra is absent; only a match
     * with DialerService's canonical name starts the service on success.
     */
    public String openedFrom = null;

    @Override
    public void onBackPressed() {
        // Set before super finishes the activity so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_permissions);
        openedFrom = getIntent().getStringExtra("activity_opened_from");
        TextView message = findViewById(R.id.message_textview);
        message.setText("We need some permission to be granted before making video call. Please grant them first.");

        findViewById(R.id.grant_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The audio/video list is computed once for this test and again for the request
                // below, so the request uses a fresh reading of what is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.getAudioVideoPermissions(VideoPermissionRequestActivity.this).length > 0) {
                    Timber.i("Required permissions not granted. Requesting permissions.");
                    // Code 111 is the value onRequestPermissionsResult checks; a result with any
                    // other code goes to the superclass.
                    ActivityCompat.requestPermissions(VideoPermissionRequestActivity.this, PermissionUtils.getAudioVideoPermissions(VideoPermissionRequestActivity.this), 111);
                } else {
                    // Nothing is missing or the device is below API 23, so this follows the same
                    // success exit as a full grant below.
                    setResult(RESULT_OK);
                    if (openedFrom != null) {
                        if (openedFrom.equals(DialerService.class.getCanonicalName())) {
                            startService(new Intent(VideoPermissionRequestActivity.this, DialerService.class));
                        }
                    }
                    finish();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 111) {
            Timber.i("Received response for required permissions makeRequest.");
            if (PermissionUtils.isAllGranted(grantResults)) {
                Timber.i("All required permissions have been granted, starting DialerService.");
                setResult(RESULT_OK);

                if (openedFrom != null) {
                    if (openedFrom.equals(DialerService.class.getCanonicalName())) {
                        startService(new Intent(this, DialerService.class));
                    }
                }
                finish();
            } else {
                Timber.i("Permissions were NOT granted. Showing exit dialog");
                // Below API 23 the denial path shows nothing and the activity stays open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("You did not grant required permissions. Do you want to exit?");
                        builder.setPositiveButton("Exit", new VideoPermissionCancelListener(VideoPermissionRequestActivity.this));

                        builder.setNegativeButton("Request Permission", new VideoPermissionSettingsListener(this));
                        // The dialog can only be left through its two buttons, not by back or an
                        // outside tap.
                        builder.setCancelable(false);
                        AlertDialog errorDialog = builder.create();
                        errorDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
