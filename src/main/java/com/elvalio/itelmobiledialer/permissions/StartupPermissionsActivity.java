/*
 * Runs the startup permission flow for the app. When the grant button is tapped on API 23 or later
 * and any startup permission is still missing, the activity starts a chain of per-group requests,
 * beginning with the phone group. Static step methods carry the chain through each group, and the
 * final step re-checks what is still missing. If every permission is granted, the activity returns
 * RESULT_OK through finishStartup or the result handler. It starts DialerService only when the
 * `openedFrom` extra names that service. Pressing back returns RESULT_CANCELED, and the exit
 * dialog offers either leaving or opening the app's system settings.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.autostart.AutoStartHelper;

import com.babilonm.app.R;
import com.iftalab.runtimepermission.a_2.StoragePermissionCaller;
import com.iftalab.runtimepermission.a_2.ContactPermissionCaller;
import com.iftalab.runtimepermission.a_2.MicrophonePermissionCaller;
import com.iftalab.runtimepermission.a_2.CameraPermissionCaller;
import com.iftalab.runtimepermission.a_2.LocationPermissionCaller;
import com.iftalab.runtimepermission.a_2.PhonePermissionCaller;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.Arrays;

import permissiondialog.ContactPermissionOkListener;

import permissionsupport.CameraPermissionCallback;
import permissionsupport.ContactPermissionCallback;
import permissions.FinishOnDismissListenerAlt;
import permissionsupport.LocationPermissionCallback;
import permissionsupport.MicrophonePermissionCallback;
import permissions.PermissionUtils;
import permissions.RuntimePermissionRetryCallback;
import permissions.StartupDismissListener;
import permissionsupport.StoragePermissionCallback;

import timber.log.Timber;

public class StartupPermissionsActivity extends AppCompatActivity {

    public static final int STARTUP_REQUEST_CODE = 0;
    /**
     * Filled in onCreate from the "activity_opened_from" extra and null when that extra is absent;
     * each success path starts DialerService only when this equals DialerService's canonical class
     * name.
     */
    public String openedFrom = null;

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity, or the caller would not
        // receive RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_permissions);
        // The null checks before every comparison of openedFrom cover the case where a caller did
        // not supply this extra.
        openedFrom = getIntent().getStringExtra("activity_opened_from");

        Button btnGrant = findViewById(R.id.grant_button);
        btnGrant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 permissions are granted at install, and an empty startup list means
                // nothing is missing; either case skips the chain and finishes at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.getAllStartupPermissions(StartupPermissionsActivity.this).length > 0) {
                    Timber.i("Required permissions not granted. Requesting permissions.");
                    StartupPermissionsActivity activity = StartupPermissionsActivity.this;
                    PhonePermissionCaller runtimePermissionCaller =
                            new PhonePermissionCaller(activity);
                    // The phone group is the first link of the chain; its outcome goes to the
                    // retry callback built on this activity.
                    runtimePermissionCaller.request(activity, new RuntimePermissionRetryCallback(activity));
                } else {
                    finishStartup();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only results tagged 111 are handled here; any other request code falls through to the
        // superclass at the bottom.
        if (requestCode == 111) {
            Timber.i("Received response for required permissions makeRequest.");
            if (PermissionUtils.isAllGranted(grantResults)) {
                Timber.i("All required permissions have been granted, starting DialerService.");
                // The result is set before any dialog opens, so it is already in place whenever
                // the activity later finishes.
                setResult(RESULT_OK);

                if (openedFrom != null) {
                    if (openedFrom.equals(DialerService.class.getCanonicalName())) {
                        startService(new Intent(this, DialerService.class));
                    }
                }

                // In the two dialog branches this method does not call finish, so the activity
                // stays open behind the dialog; only the last branch finishes directly.
                if (AutoStartHelper.isAutoStartAvailable(this)) {
                    StartupDismissListener dismissListener = new StartupDismissListener(this);
                    AutoStartHelper.showPermissionDialog(this, dismissListener);
                } else if (AutoStartHelper.isXiaomiDevice()) {
                    FinishOnDismissListenerAlt dismissListener = new FinishOnDismissListenerAlt(this);
                    AutoStartHelper.showXiaomiDialog(this, dismissListener);
                } else {
                    finish();
                }
            } else {
                Timber.i("Permissions were NOT granted. Showing exit dialog");
                // Below API 23 no dialog appears, and the activity simply stays on its grant
                // screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showExitDialog();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Final check of the chain, which re-reads the startup list and treats a non-empty array as
     * permissions still missing. For example, if one group was declined, the array has length
     * greater than 0 and the exit dialog opens instead of finishing.
     */
    public static void checkStartupPermissions(StartupPermissionsActivity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String mPermissionArray[] = PermissionUtils.getAllStartupPermissions(context);
            Timber.i("Required permissions not granted. Requesting permissions. %s",
                    Arrays.toString(mPermissionArray));
            if (mPermissionArray.length > 0) {
                context.showExitDialog();
            } else {
                context.finishStartup();
            }
        } else {
            context.finishStartup();
        }
    }

    /**
     * The startup chain: grant button -> phone group -> StartupCallbackK -> storage -> L -> contacts
     * -> M -> microphone -> N -> camera -> O -> location -> P -> checkStartupPermissions. Each group
     * callback passes through the install-time group (BootAndNetworkPermissionCaller) on its way
     * to the next step.
     */
    public static void onStartupStepK(StartupPermissionsActivity context) {
        requestStoragePermissions(context);
    }

    public static void onStartupStepL(StartupPermissionsActivity context) {
        requestContactPermissions(context);
    }

    public static void onStartupStepM(StartupPermissionsActivity context) {
        requestMicrophonePermissions(context);
    }

    public static void onStartupStepN(StartupPermissionsActivity context) {
        requestCameraPermissions(context);
    }

    public static void onStartupStepO(StartupPermissionsActivity context) {
        requestLocationPermissions(context);
    }

    /**
     * Unlike the other steps, P requests nothing and only runs the final missing-permission check.
     */
    public static void onStartupStepP(StartupPermissionsActivity context) {
        checkStartupPermissions(context);
    }

    /**
     * Each request method follows the same pattern: it builds a caller for one permission group
     * and a callback bound to this activity, then passes the callback to request so the group's
     * outcome reaches it. This one, along with the microphone, storage and camera methods below,
     * follows that pattern without any extra dialog.
     */
    public static void requestLocationPermissions(StartupPermissionsActivity context) {
        LocationPermissionCaller runtimePermissionCaller =
                new LocationPermissionCaller(context);
        LocationPermissionCallback mPermissionCallback = new LocationPermissionCallback(context);

        runtimePermissionCaller.request(context, mPermissionCallback);
    }

    public static void requestMicrophonePermissions(StartupPermissionsActivity context) {
        MicrophonePermissionCaller runtimePermissionCaller =
                new MicrophonePermissionCaller(context);
        MicrophonePermissionCallback mPermissionCallback = new MicrophonePermissionCallback(context);

        runtimePermissionCaller.request(context, mPermissionCallback);
    }

    public static void requestStoragePermissions(StartupPermissionsActivity context) {
        StoragePermissionCaller runtimePermissionCaller =
                new StoragePermissionCaller(context);
        StoragePermissionCallback mPermissionCallback = new StoragePermissionCallback(context);

        runtimePermissionCaller.request(context, mPermissionCallback);
    }

    public static void requestCameraPermissions(StartupPermissionsActivity context) {
        CameraPermissionCaller runtimePermissionCaller =
                new CameraPermissionCaller(context);
        CameraPermissionCallback mPermissionCallback = new CameraPermissionCallback(context);

        runtimePermissionCaller.request(context, mPermissionCallback);
    }

    /**
     * Contacts is the one group whose request goes through an explanation dialog built here.
     */
    public static void requestContactPermissions(StartupPermissionsActivity context) {
        ContactPermissionCaller runtimePermissionCaller =
                new ContactPermissionCaller(context);
        ContactPermissionCallback mPermissionCallback = new ContactPermissionCallback(context);

        String title, content;
        title = context.getString(R.string.contact_permission_title);
        content = context.getString(R.string.contact_permission_message);

        // When isGroupGranted() is true, the callback's onGranted() runs directly and no dialog is shown.
        // Otherwise an explanation dialog comes first, and its OK button hands over to
        // ContactPermissionOkListener.
        if (runtimePermissionCaller.isGroupGranted()) {
            mPermissionCallback.onGranted();
        } else {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                    new androidx.appcompat.app.AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(content);
            // With cancel disabled, back or an outside tap cannot close the dialog, so OK is the
            // only way to continue the chain.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(context.getString(R.string.ok_button), new ContactPermissionOkListener(runtimePermissionCaller, context, mPermissionCallback));
            alertDialogBuilder.create().show();
        }
    }

    /**
     * Shared success exit used by the grant button and by the final check. The result is set
     * before finish so the caller sees RESULT_OK.
     */
    public final void finishStartup() {
        setResult(RESULT_OK);
        if (openedFrom != null) {
            if (openedFrom.equals(DialerService.class.getCanonicalName())) {
                startService(new Intent(StartupPermissionsActivity.this, DialerService.class));
            }
        }

        finish();
    }

    /**
     * Exit finishes without setting a result itself, so the caller receives whatever result was
     * set earlier, or RESULT_CANCELED if none was.
     */
    public final void showExitDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You did not grant required permissions. Do you want to exit?");
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setNegativeButton("Request Permission", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this package's system app-details screen, where permissions can be
                    // switched on. This activity stays open underneath, and nothing here re-checks
                    // permissions on return.
                    Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appIntent);
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            AlertDialog errorDialog = builder.create();
            errorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
