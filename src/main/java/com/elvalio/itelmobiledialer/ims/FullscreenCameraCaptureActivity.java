/*
 * Has the system camera app write a JPEG into the app's external files directory through a
 * FileProvider URI. It returns RESULT_OK with the file's absolute path in resultFilePath only when
 * the camera reports success and the file exists. The target path is saved across recreation so
 * that the result can still find the file.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/** Takes a photo with the camera app; answers RESULT_OK with the file in extra resultFilePath. */
public class FullscreenCameraCaptureActivity extends Activity {
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreated with a saved path, the capture request is already running, so only the
        // path is restored and no second capture starts.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFilePath") != null) {
            file = new File(savedInstanceState.getString("cameraFilePath"));
            return;
        }
        file = new File(getExternalFilesDir(null), "camera_" + System.currentTimeMillis() + ".jpg");
        // The camera app gets a content URI, with write access granted through the flag below,
        // rather than a plain file path.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".my.package.name.provider", file);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (file != null) {
            outState.putString("cameraFilePath", file.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Otherwise no result is set, so the caller sees RESULT_CANCELED; the activity finishes
        // either way.
        if (resultCode == RESULT_OK && file.exists()) {
            setResult(RESULT_OK, new Intent().putExtra("resultFilePath", file.getAbsolutePath()));
        }
        finish();
    }
}
