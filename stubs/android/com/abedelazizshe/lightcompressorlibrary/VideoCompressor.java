package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Plain stand-in for LightCompressor (JitPack only, no served package): it does not re-encode,
 * it copies the video to the destination and reports success.
 */
public final class VideoCompressor {
    public static void start(Context context, Uri srcUri, String srcPath, String destPath, CompressionListener listener, VideoQuality quality) {
        listener.onStart();
        try {
            Files.copy(new File(srcPath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            listener.onSuccess();
        } catch (Exception e) {
            listener.onFailure(String.valueOf(e.getMessage()));
        }
    }
}
