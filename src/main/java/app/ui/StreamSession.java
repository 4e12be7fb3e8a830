package app.ui;

import com.elvalio.itelmobiledialer.video.encoding.Encoder;

/** The camera side of a video call: the preview callbacks hand frames to the encoder while encoding. */
public final class StreamSession {
    public volatile Encoder encoder;
    public volatile boolean encoding;
}
