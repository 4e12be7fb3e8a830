/*
 * Runs ProfileInfoUpdateActivity against an HTTP API server that holds a password and a profile
 * for one user. The activity first loads the profile into the name field. The test then feeds a
 * gallery pick through onActivityResult, runs the crop screen the activity starts and hands the
 * crop result back, edits the name and confirms. The server must then hold the new name and a 500
 * by 500 picture, KEY_PROFILE_INFO_UPDATED must be set and DialPadActivity must be started next.
 */
package com.elvalio.itelmobiledialer.signup;

import static com.elvalio.itelmobiledialer.signup.SignupActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elvalio.itelmobiledialer.dialer.DialPadActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import api.ProfileApi;
import app.prefs.UserPrefs;
import stubs.HttpApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileInfoUpdateActivityTest {
    private HttpApiServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void fetchesProfileThenSavesNameAndCroppedPicture() throws Exception {
        server = new HttpApiServer(0);
        server.passwords.put("447700900123", "123456");
        Map<String, String> profile = new HashMap<>();
        profile.put("name", "Old Name");
        server.profiles.put("447700900123", profile);
        UserPrefs.setUsername("447700900123");
        UserPrefs.setPassword("123456");
        // ProfileApi's static base url is pointed at the local server with the handler path
        // appended.
        ProfileApi.baseUrl = server.baseUrl() + "/profilePictureHandler.do";

        ProfileInfoUpdateActivity activity = Robolectric.buildActivity(ProfileInfoUpdateActivity.class).setup().get();
        // The progress dialog closes after the profile fetch; only then is the name field checked.
        waitFor(() -> !activity.progressDialog.isShowing());
        assertEquals("Old Name", activity.nameEditText.getText().toString());

        // a picture from the gallery goes through the crop screen
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 800 by 600 JPEG at quality 90; the upload is expected to be 500 by 500, so the
            // crop step changes its size.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The pick goes in under request code 52; the activity's next started activity is taken as
        // the crop intent.
        activity.onActivityResult(52, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ShadowActivity shadowCropper = shadowOf(cropper);
        // The crop screen's result code and intent, as its shadow recorded them, go back under
        // request code 203.
        activity.onActivityResult(203, shadowCropper.getResultCode(), shadowCropper.getResultIntent());

        activity.nameEditText.setText("Alice");
        activity.confirmButton.performClick();
        // Confirming leads to the activity finishing; the server state is read only after that.
        waitFor(activity::isFinishing);
        assertEquals("Alice", server.profiles.get("447700900123").get("name"));
        // The stored picture bytes are decoded to check their size.
        Bitmap uploaded = BitmapFactory.decodeByteArray(server.pictures.get("447700900123"), 0, server.pictures.get("447700900123").length);
        assertEquals(500, uploaded.getWidth());
        assertEquals(500, uploaded.getHeight());
        assertTrue(UserPrefs.prefs.getBoolean("KEY_PROFILE_INFO_UPDATED", false));
        assertEquals(DialPadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
