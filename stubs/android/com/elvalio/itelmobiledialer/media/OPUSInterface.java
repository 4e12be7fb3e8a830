package com.elvalio.itelmobiledialer.media;

/**
 * Plain stand-in for the native Opus codec (JNI in the real program). The "encoded" packet is the
 * PCM itself as 16-bit little-endian bytes, so a decode gives the samples back.
 */
public final class OPUSInterface {

    public int encode(short[] pcm, int samples, byte[] out) {
        for (int i = 0; i < samples; i++) {
            out[2 * i] = (byte) pcm[i];
            out[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return samples * 2;
    }

    public int decode(byte[] in, int offset, int length, short[] out) {
        int n = Math.min(length / 2, out.length);
        for (int i = 0; i < n; i++) out[i] = (short) ((in[offset + 2 * i] & 0xff) | in[offset + 2 * i + 1] << 8);
        return n;
    }

    public void release() {
    }
}
