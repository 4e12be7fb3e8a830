/*
 * Checks the video-call permission screen. Tapping grant requests microphone and camera under
 * request code 111. The result handler then either returns RESULT_OK and finishes, or on a denial
 * shows an exit dialog whose positive button finishes the activity. The tests call
 * onRequestPermissionsResult directly, so the shadow's grant state is set by hand where needed.
 */
package com.elvalio.itelmobiledialer.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.babilonm.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoPermissionRequestActivityTest {

    /**
     * Order matters, since assertArrayEquals compares the requested array element by element.
     */
    private final String[] micAndCamera = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    private VideoPermissionRequestActivity tapGrant() {
        VideoPermissionRequestActivity activity = Robolectric.buildActivity(VideoPermissionRequestActivity.class).setup().get();
        activity.findViewById(R.id.grant_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result calls below pass the same code, so it must match what the activity requested.
        assertEquals(111, request.requestCode);
        assertArrayEquals(micAndCamera, request.requestedPermissions);
        return activity;
    }

    @Test
    public void grantReturnsOk() {
        VideoPermissionRequestActivity activity = tapGrant();
        // Granted in the shadow first so any check inside the handler sees both permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(micAndCamera);
        activity.onRequestPermissionsResult(111, micAndCamera, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denyShowsExitDialogThatFinishes() {
        VideoPermissionRequestActivity activity = tapGrant();
        // One denied entry out of two is enough to take the denial path.
        activity.onRequestPermissionsResult(111, micAndCamera, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
