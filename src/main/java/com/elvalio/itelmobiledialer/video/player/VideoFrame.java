package com.elvalio.itelmobiledialer.video.player;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

import java.io.ByteArrayOutputStream;

/**
 * A received frame for the decoder. H.264 frames (type 1) are Annex-B: each NAL unit after a
 * 00 00 00 01 start code, SPS and PPS first when given. H.263 frames are the plain picture (type 0
 * H.263+, 2 H.263).
 */
public final class VideoFrame {
    private static final byte[] START_CODE = {0, 0, 0, 1};
    public final byte[] data;
    public final int type;
    public long presentationTime;
    public long rtpTimestamp;

    public VideoFrame(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public VideoFrame(byte[] packet, int offset, int length, int type) {
        this(java.util.Arrays.copyOfRange(packet, offset, offset + length), type);
    }

    public VideoFrame(NalUnit[] units) {
        this(annexB(units), 1);
    }

    public VideoFrame(NalUnit[] units, NalUnit sps, NalUnit pps) {
        this(annexB(concat(new NalUnit[]{sps, pps}, units)), 1);
    }

    public VideoFrame(NalUnit unit, NalUnit sps, NalUnit pps) {
        this(new NalUnit[]{unit}, sps, pps);
    }

    private static NalUnit[] concat(NalUnit[] a, NalUnit[] b) {
        NalUnit[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static byte[] annexB(NalUnit[] units) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (NalUnit unit : units) {
            out.write(START_CODE, 0, 4);
            out.write(unit.getNalUnitData(), 0, unit.getNalUnitData().length);
        }
        return out.toByteArray();
    }
}
