/*
 * Tests profile picture transfer against a local HTTP stub. A correct-password upload stores the
 * JPEG on the server, writes the same bytes to the local profile picture file and saves the
 * server's hash in the MobileDialer preferences. A separate download task restores that file after
 * it is deleted. With a wrong password nothing is stored and an invalid-password toast appears.
 * Each test gets a fresh server, closed afterwards.
 */
package com.elvalio.itelmobiledialer.profile;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.babilonm.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.HttpApiServer;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTaskTest {
    private HttpApiServer server;
    private String url;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl then reports.
        server = new HttpApiServer(0);
        // The stub accepts only this username and password pair, which the wrong-password test
        // relies on.
        server.passwords.put("100", "secret");
        url = server.baseUrl() + "/profilePictureHandler.do";
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void uploadsOwnPictureThenDownloadsIt() throws Exception {
        File source = new File(context.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // A blank 40 by 40 bitmap compressed to JPEG gives a small, real image file to upload.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AtomicBoolean uploaded = new AtomicBoolean();
        // The callback sets the flag that waitFor polls, so the assertions run only after the
        // upload has finished.
        new FileTransferTask(context).uploadProfilePicture(url, null, "100", "secret", context,
                Uri.fromFile(source), () -> uploaded.set(true));
        waitFor(uploaded::get);
        File own = FileTransferTask.getProfilePictureFile(context, null);
        assertArrayEquals(server.pictures.get("100"), Files.readAllBytes(own.toPath()));
        // The saved mypichash must equal the hash the server recorded for this user.
        assertEquals(server.pictureHashes.get("100"),
                context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("mypichash", null));

        // Deleting the file first proves that the download writes it again.
        assertTrue(own.delete());
        FileTransferTask.ProfilePictureDownloadTask download = new FileTransferTask(context).new ProfilePictureDownloadTask(own);
        // Runs on the thread pool with url, username, password and null. The test waits until the
        // task reports FINISHED.
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "100", "secret", null);
        waitFor(() -> download.getStatus() == AsyncTask.Status.FINISHED);
        assertArrayEquals(server.pictures.get("100"), Files.readAllBytes(own.toPath()));
    }

    @Test
    public void wrongPasswordUploadsNothing() throws Exception {
        File source = new File(context.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new FileTransferTask(context).uploadProfilePicture(url, null, "100", "wrong", context, Uri.fromFile(source), () -> { });
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.error_profile_invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(server.pictures.containsKey("100"));
    }
}
