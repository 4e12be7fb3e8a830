/*
 * Camera preview callback that passes frames to the session's encoder while encoding is on. If the
 * encoder or the frame data is missing, it logs an error and drops the frame.
 */
package app.ui;

import android.hardware.Camera;

import com.elvalio.itelmobiledialer.video.encoding.Encoder;

import timber.log.Timber;

public final class TimedPreviewCallback implements Camera.PreviewCallback {
    public final StreamSession session;

    public TimedPreviewCallback(StreamSession session) {
        this.session = session;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        Encoder encoder = this.session.encoder;
        if (encoder == null) {
            Timber.e("encoder is null");
        } else if (data == null) {
            Timber.e("data is null");
        } else if (this.session.encoding) {
            encoder.encodeFrame(data);
            System.currentTimeMillis();
        }
    }
}
