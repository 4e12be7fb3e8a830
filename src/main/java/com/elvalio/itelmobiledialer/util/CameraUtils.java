/*
 * Builds a file Uri for a new photo or video inside a "SampleDialer" folder under the public DCIM
 * directory, naming the file by timestamp. Before that it logs the folder's existence, write
 * permission and read access. It returns null when the folder can't be created or the type matches
 * neither constant.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public final class CameraUtils {
    public enum MediaFileType {
        IMAGE,
        VIDEO
    }

    public static Uri createMediaFileUri(MediaFileType mediaFileType, Context context) {
        // External sdcard location
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "SampleDialer");

		/* debug */
        Timber.d(">> Let's debug why this directory isn't being created: ");
        // The mkdirs call inside this log line creates the folder as a side effect; a later call
        // returns false once the folder exists.
        Timber.d("Is it working?: " + mediaStorageDir.mkdirs());
        Timber.d("Does it exist?: " + mediaStorageDir.exists());
        Timber.d("What is the full URI?: " + mediaStorageDir.toURI());
        Timber.d("--");
        Timber.d("Can we write to this file?: " + mediaStorageDir.canWrite());
        if (!mediaStorageDir.canWrite()) {
            Timber.d(">> We can't write! Do we have WRITE_EXTERNAL_STORAGE permission?");
            int perm = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                Timber.d("We do have permission - the problem lies elsewhere.");
            } else {
                Timber.d(">> We don't have permission to write - please add it.");
            }
        }
        Timber.d("Are we even allowed to read this file?: " + mediaStorageDir.canRead());
        Timber.d("--");
        Timber.d(">> End of debugging.");

        File mediaFile = null;
        // The exists() check comes first, so mkdirs is tried here only when the folder is still
        // missing.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Timber.d("Oops! Failed create "
                    + "SampleDialer" + " directory");
        } else {
            // The timestamp has one-second resolution, so two calls for the same type within the
            // same second produce the same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            if (mediaFileType == MediaFileType.IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "IMG_" + timeStamp + ".jpg");
            } else if (mediaFileType == MediaFileType.VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "VID_" + timeStamp + ".mp4");
            }
        }
        // This is null when the folder couldn't be made or when mediaFileType is null.
        return mediaFile != null ? Uri.fromFile(mediaFile) : null;
    }
}
