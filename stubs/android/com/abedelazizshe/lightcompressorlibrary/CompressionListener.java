package com.abedelazizshe.lightcompressorlibrary;

/** Plain stand-in for LightCompressor's listener (see VideoCompressor). */
public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    void onProgress(float percent);

    void onCancelled();
}
