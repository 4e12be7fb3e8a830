package com.elvalio.itelmobiledialer.video.player;

import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the received frames for the device decoder, which takes them from {@link #frames}
 * (the MediaCodec decoder is a device part; on this host nothing decodes them).
 */
public final class VideoPlayer {
    public static volatile boolean isPlaying;
    public final BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();
    public H264ParameterSets parameterSets;

    public void addFrame(VideoFrame frame) {
        frames.offer(frame);
    }

    public void start() {
        isPlaying = true;
    }

    public void stop() {
        isPlaying = false;
        frames.clear();
    }
}
