/*
 * Converts between signed 16-bit samples and A-law bytes one sample at a time; encode and decode
 * run those conversions over a frame, through the one shared instance from getInstance.
 */
package audio;

/** G.711 A-law (PCMA) for 80-sample frames. */
public final class ALawEncoder {
    private static final ALawEncoder INSTANCE = new ALawEncoder();

    public static ALawEncoder getInstance() {
        return INSTANCE;
    }

    public static byte linearToAlaw(short sample) {
        int s = sample;
        int sign = s >= 0 ? 0x80 : 0;
        if (s < 0) s = -s - 1;
        if (s > 32767) s = 32767;
        int exponent = 7;
        // The exponent is the position of the highest set bit from 8 to 14, or 0 below 256; 1000
        // gives exponent 2, mantissa (1000 >> 5) & 15 = 15, and byte 0xFA.
        for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        int mantissa = (s >> (exponent == 0 ? 4 : exponent + 3)) & 0x0F;
        return (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
    }

    public static short alawToLinear(byte value) {
        int a = (value ^ 0x55) & 0xFF;
        int exponent = (a & 0x70) >> 4;
        int t = (a & 0x0F) << 4;
        // 0xFA decodes to 1008, the middle of the 992 to 1023 step that held 1000.
        t = exponent == 0 ? t + 8 : (t + 0x108) << (exponent - 1);
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    public void encode(short[] pcm, int outOffset, byte[] out) {
        for (int i = 0; i < 80; i++) out[outOffset + i] = linearToAlaw(pcm[i]);
    }

    public void decode(byte[] in, int offset, int length, short[] out) {
        for (int i = 0; i < length && i < out.length; i++) out[i] = alawToLinear(in[offset + i]);
    }
}
