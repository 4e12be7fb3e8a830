/*
 * Drives the profile screen. A balance pushed through the dialer service is shown with a dollar
 * sign. Choosing a new picture goes through the gallery chooser, the image cropper and finally an
 * upload to a local HTTP stub. The chooser's and cropper's results are fed back by hand with
 * receiveResult, so each started intent must be taken from the shadow activity in order.
 */
package com.elvalio.itelmobiledialer.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.prefs.UserPrefs;
import stubs.HttpApiServer;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {
    private HttpApiServer server;

    @After
    public void tearDown() {
        // The server is only created inside the test, so a failure before that point would leave
        // it null here.
        if (server != null) server.close();
    }

    @Test
    public void showsBalanceFromServiceAndUploadsNewPicture() throws Exception {
        server = new HttpApiServer(0);
        server.passwords.put("100", "secret");
        // Points the static upload URL at the stub.
        FileTransferTask.profilePictureUrl = server.baseUrl() + "/profilePictureHandler.do";
        UserPrefs.putString("username", "100");
        UserPrefs.setPassword("secret");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();

        // A separate service instance delivers the balance of 12.50. The activity shows it as
        // $12.50 once the main looper runs.
        Robolectric.buildService(DialerService.class).get().updateBalance("12.50", SIPProvider.BalanceSource.OTHERS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$12.50", ((TextView) activity.findViewById(R.id.tvAccountBalance)).getText().toString());

        // gallery -> crop -> upload
        activity.findViewById(R.id.ivProfilePicture).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 1 of the picture dialog starts the chooser taken below.
        shadowOf(dialog).clickOnItem(1);
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser's answer carries the picked file's URI, after which the activity starts the
        // cropper.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The cropper runs on the crop intent, and its own result code and data are passed back to
        // the profile activity, which then uploads.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Polls up to 100 times at 50 ms, about five seconds in all, idling the main looper each
        // time so work posted by the upload can run.
        for (int i = 0; i < 100 && !server.pictures.containsKey("100"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(server.pictures.containsKey("100"));
    }
}
