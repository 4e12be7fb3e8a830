package com.elvalio.itelmobiledialer.media;

/**
 * Plain stand-in for the native G.729 codec (a JNI library in the real program, not served for the
 * JVM). It keeps the frame sizes: 80 samples in, one 10-byte frame out, and back; the bytes carry
 * one coarse sample of each 8, not G.729.
 */
public final class AudioInterface {
    private static final AudioInterface INSTANCE = new AudioInterface();

    public static AudioInterface getInstance() {
        return INSTANCE;
    }

    /** Returns 10, the size of a G.729 frame. */
    public int encode(short[] pcm, byte[] out, int offset) {
        for (int i = 0; i < 10; i++) out[offset + i] = (byte) (pcm[i * 8] >> 8);
        return 10;
    }

    public int decode(byte[] in, int offset, int length, short[] out, int frameIndex) {
        for (int i = 0; i < 80; i++) out[i] = (short) (in[offset + Math.min(i / 8, length - 1)] << 8);
        return 80;
    }
}
