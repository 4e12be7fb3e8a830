package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain stand-in for Android-Image-Cropper's crop screen, without user interaction: crops the
 * centre to the fixed aspect ratio, scales it down to the requested size and writes it to the
 * output Uri. On failure it returns result code 204, like the library.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        CropImageOptions options = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (options.fixAspectRatio) {
                int cw = Math.min(w, h * options.aspectRatioX / options.aspectRatioY);
                int ch = cw * options.aspectRatioY / options.aspectRatioX;
                bitmap = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
                w = cw;
                h = ch;
            }
            // Every option but NONE acts as RESIZE_INSIDE here, only shrinking with the ratio
            // kept; the library's RESIZE_FIT may enlarge and RESIZE_EXACT stretches to the exact
            // size.
            if (options.outputRequestSizeOptions != CropImageView.RequestSizeOptions.NONE
                    && (w > options.outputRequestWidth || h > options.outputRequestHeight)) {
                float scale = Math.min((float) options.outputRequestWidth / w, (float) options.outputRequestHeight / h);
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
            }
            // Always .jpg, whatever the format; the library picks .png or .webp to match.
            Uri output = options.outputUri != null ? options.outputUri
                    : Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                bitmap.compress(options.outputCompressFormat, options.outputCompressQuality, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, output));
        } catch (Exception e) {
            Log.e("CropImageActivity", "crop failed", e);
            setResult(204);
        }
        finish();
    }
}
