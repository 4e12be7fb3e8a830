/*
 * Converts between signed 16-bit samples and mu-law bytes one sample at a time, and over 80-sample
 * frames in encode and decode, through one shared instance.
 */
package audio;

/** G.711 mu-law (PCMU) for 80-sample frames. */
public final class UlawCodec {
    private static final UlawCodec INSTANCE = new UlawCodec();

    public static UlawCodec getInstance() {
        return INSTANCE;
    }

    public static byte linearToUlaw(short sample) {
        int s = sample;
        int sign = (s >> 8) & 0x80;
        if (sign != 0) s = -s;
        // The clamp plus the bias of 132 added next stays within 15 bits; 1000 becomes 1132,
        // exponent 3, mantissa 1, byte 0xCE.
        if (s > 32635) s = 32635;
        s += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        int mantissa = (s >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    public static short ulawToLinear(byte value) {
        int u = ~value & 0xFF;
        int t = ((u & 0x0F) << 3) + 0x84;
        t <<= (u & 0x70) >> 4;
        // 0xCE decodes to 988, with the bias taken off again.
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }

    public void encode(short[] pcm, int outOffset, byte[] out) {
        for (int i = 0; i < 80; i++) out[outOffset + i] = linearToUlaw(pcm[i]);
    }

    public void decode(byte[] in, int offset, int length, short[] out) {
        for (int i = 0; i < length && i < out.length; i++) out[i] = ulawToLinear(in[offset + i]);
    }
}
