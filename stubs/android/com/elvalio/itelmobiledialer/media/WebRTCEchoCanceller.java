package com.elvalio.itelmobiledialer.media;

import android.media.AudioManager;

/**
 * Plain stand-in for the native WebRTC acoustic echo canceller (JNI in the real program): it takes
 * the far-end and near-end 80-sample blocks and leaves the near end as it is.
 */
public final class WebRTCEchoCanceller {
    public static boolean enabled;
    public static boolean speakerphoneOn;
    private static WebRTCEchoCanceller instance;

    public static synchronized WebRTCEchoCanceller getInstance(AudioManager audioManager) {
        if (instance == null) instance = new WebRTCEchoCanceller();
        return instance;
    }

    public void feedPlayerDataPJ(short[] farEnd, int blocks) {
    }

    public void cancelEchoDataPJ(short[] nearEnd, int blocks) {
    }

    public void resetEchoCancellerPJ() {
    }
}
