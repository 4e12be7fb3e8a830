package com.google.android.gms.internal.firebase_auth_api;

import android.content.Context;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;

import java.io.File;

/**
 * The app's profile-picture lookup (the package name is left from the shrinker).
 */
public final class l7_2 {

    /**
     * The stored profile picture of a number, or the user's own picture for null; null when none
     * is stored.
     */
    public static String e(Context context, String number) {
        File file = FileTransferTask.getProfilePictureFile(context, number);
        return file != null && file.exists() ? file.getAbsolutePath() : null;
    }
}
