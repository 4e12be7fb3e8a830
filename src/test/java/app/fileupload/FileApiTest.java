/*
 * Runs one image through FileApi's upload and download queues against an HttpApiServer, with
 * DialerService created to configure FileApi. A 1440×1080 JPEG is uploaded as uploadImage, and the
 * test checks that a 720 pixel wide copy was written to the cache and that the server received
 * those exact bytes. It then downloads the picture into another file and checks the bytes match.
 */
package app.fileupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.fileapi.DownloadListener;
import app.prefs.UserPrefs;
import app.result.ResultCallback;
import app.transfer.FileTransfer;
import stubs.HttpApiServer;

/** FileApi's queue compresses an image, uploads it with the nonce login, and downloads the same bytes. */
@RunWith(RobolectricTestRunner.class)
public class FileApiTest {
    /**
     * Built as a field, which is why the constructor declares throws Exception.
     */
    private final HttpApiServer server = new HttpApiServer(0);
    /**
     * A one-element array, so the anonymous listeners can write the outcome that await reads.
     */
    private final String[] result = new String[1];

    public FileApiTest() throws Exception {
    }

    private org.robolectric.android.controller.ServiceController<DialerService> controller;

    /**
     * Runs after the test, so the service and server are shut down even when an assertion fails.
     */
    @After
    public void tearDown() {
        controller.destroy();
        server.close();
    }

    @Test
    public void compressedImageIsUploadedAndDownloadedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored password below matches this one, so the nonce login succeeds.
        server.passwords.put("100", "secret");
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("switch_ip", "127.0.0.1")
                .putString("switch_port", "9").putString("base_url", server.baseUrl()).commit();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        // DialerService gives FileApi its address, login and the running queues
        controller = Robolectric.buildService(DialerService.class).create();
        File photo = new File(context.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 1440 pixels wide, so halving it gives the 720 asserted after upload.
            Bitmap.createBitmap(1440, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // onError records the API error, and the ResultCallback below records plain success or
        // failure.
        FileTransfer.UploadListener upload = new FileTransfer.UploadListener() {
            @Override
            public void onError(FileApiError error) {
                result[0] = "error " + error;
            }
        };
        upload.callback = new ResultCallback() {
            public void onSuccess() {
                result[0] = "uploaded";
            }

            public void onFailure() {
                result[0] = "failed";
            }
        };
        Map<String, String> form = new HashMap<>();
        form.put("requesttype", "uploadImage");
        Map<String, File> files = new HashMap<>();
        files.put("imageFile", photo);
        // The upload runs on FileApi's upload executor, and the result is collected by await on
        // this thread.
        FileApi.UploadLock.executor.execute(new UploadRequestRunnable("profilePictureHandler.do", form, files, null, upload));
        assertEquals("uploaded", await());
        // The compressed copy keeps the source file's name and is written to the cache directory.
        File compressed = new File(context.getCacheDir(), "photo.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the image size without decoding the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed.getPath(), size);
        assertEquals(720, size.outWidth);
        // The server stored exactly the compressed bytes under user 100, not the original photo.
        assertArrayEquals(Files.readAllBytes(compressed.toPath()), server.pictures.get("100"));

        // Cleared so that await waits for the download rather than returning the upload result.
        result[0] = null;
        File copy = new File(context.getFilesDir(), "copy.jpg");
        Map<String, String> params = new HashMap<>();
        params.put("requesttype", "downloadImage");
        // downloadImage with no target user, so the server answers with user 100's stored picture.
        FileApi.DownloadPool.executor.execute(new DownloadRequestRunnable("profilePictureHandler.do", copy, params, null,
                new DownloadListener() {
                    public void onSuccess(String path) {
                        result[0] = path;
                    }

                    public void onProgress(int progress) {
                    }

                    public void onError(FileApiError error) {
                        result[0] = "error " + error;
                    }
                }));
        // On success the listener reports the path of the destination file it was given.
        assertEquals(copy.getPath(), await());
        assertArrayEquals(server.pictures.get("100"), Files.readAllBytes(copy.toPath()));
    }

    /**
     * Polls for at most 200 × 50 ms = 10 s, idling the main looper so posted callbacks run. It
     * returns null on timeout, which the caller's assertEquals then rejects.
     */
    private String await() throws InterruptedException {
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }
}
