/*
 * Wraps the bytes of one NAL unit; getType reads the low five bits of the first byte, so 0x67
 * gives 7, and empty data gives 0.
 */
package com.elvalio.itelmobiledialer.video.encoding;

/** One H.264 NAL unit without its start code. */
public final class NalUnit {
    private final byte[] data;

    public NalUnit(byte[] data) {
        this.data = data;
    }

    public NalUnit(byte[] packet, int offset, int length) {
        this(java.util.Arrays.copyOfRange(packet, offset, offset + length));
    }

    public int getType() {
        return data.length == 0 ? 0 : data[0] & 0x1F;
    }

    public byte[] getNalUnitData() {
        return data;
    }
}
