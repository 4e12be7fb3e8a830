/*
 * Walks the startup permission activity through its whole request chain, answering every request
 * alike, and checks the outcome. If all are granted it finishes with RESULT_OK. If they are denied
 * it shows an exit dialog whose negative button opens the app's settings page. runChain plays the
 * system's part: it pulls each pending permission intent started for result and replies with the
 * names and results extras.
 */
package com.elvalio.itelmobiledialer.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.babilonm.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartupPermissionsActivityTest {

    /**
     * Extra keys of the platform's permission-request intent. Reading NAMES from the started
     * intent and echoing both back lets the activity get an answer as if the system dialog had
     * run.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** Taps grant and answers each request of the chain as the user would, all alike. */
    private StartupPermissionsActivity runChain(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        // Install-time permissions are granted by the system.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        StartupPermissionsActivity activity = Robolectric.buildActivity(StartupPermissionsActivity.class).setup().get();
        activity.findViewById(R.id.grant_button).performClick();
        int requests = 0;
        // Each pass first confirms an explanation dialog if one is showing, then answers one
        // pending request. The loop stops when none is left.
        while (true) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
                // the contacts explanation comes before its request
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Idling lets the positive click post the permission request that the next line
                // picks up.
                shadowOf(Looper.getMainLooper()).idle();
            }
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request == null) break;
            requests++;
            String[] names = request.intent.getStringArrayExtra(NAMES);
            // One result per requested name, so a request for two permissions gets two identical
            // entries.
            int[] results = new int[names.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Granting in the shadow as well keeps the permission state in line with the result
            // sent back, should the activity check it again.
            if (grant) shadowOf(app).grantPermissions(names);
            // the system's answer, which reaches onRequestPermissionsResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        }
        // phone, storage, contacts, microphone, camera, location
        assertEquals(6, requests);
        return activity;
    }

    @Test
    public void grantingEveryGroupReturnsOk() {
        StartupPermissionsActivity activity = runChain(true);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denyingShowsExitDialogWithSettingsLink() {
        StartupPermissionsActivity activity = runChain(false);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        // The activity stays open while the exit dialog is up.
        assertFalse(activity.isFinishing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button leads to the app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
