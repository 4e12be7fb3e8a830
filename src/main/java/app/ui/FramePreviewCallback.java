/*
 * Camera preview callback that passes each frame to the session's encoder, but only while the
 * session's encoding flag is set. If the encoder or the frame is missing, it logs an error and
 * drops the frame.
 */
package app.ui;

import android.hardware.Camera;

import com.elvalio.itelmobiledialer.video.encoding.Encoder;

import timber.log.Timber;

public final class FramePreviewCallback implements Camera.PreviewCallback {
    public final StreamSession session;

    public FramePreviewCallback(StreamSession session) {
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
        }
    }
}
