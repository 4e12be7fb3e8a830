// Plain stand-in for the device's H.264 encoder (MediaCodec on a phone).
package com.elvalio.itelmobiledialer.video.encoding;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import media.MediaFrame;

/**
 * Plain stand-in for the device's H.264 encoder (MediaCodec on a phone): each camera frame becomes
 * one NAL unit carrying its first bytes, an IDR (type 5) every 30 frames, else a slice (type 1).
 * The SPS and PPS are fixed (Baseline, 176x144) and carry the start code, as H264Packetizer wants.
 */
public final class Encoder {
    public final byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x0B, (byte) 0xDA, 0x0B, 0x13, 0x10};
    public final byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    public final BlockingQueue<MediaFrame> output;
    private int frameCount;

    public Encoder(BlockingQueue<MediaFrame> output) {
        this.output = output;
    }

    public void encodeFrame(byte[] frame) {
        byte[] nal = Arrays.copyOf(frame, 1 + Math.min(frame.length, 3000));
        System.arraycopy(frame, 0, nal, 1, nal.length - 1);
        nal[0] = (byte) (frameCount++ % 30 == 0 ? 0x65 : 0x41);
        output.offer(new MediaFrame(nal, System.currentTimeMillis()));
    }
}
