/*
 * Holds up to 400 NAL units of one access unit, each with its RTP sequence number at the same
 * index.
 */
package app.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

public final class NalUnitBuffer {
    public int count = 0;
    public int[] seqNumbers;
    public NalUnit[] units;
    /**
     * This is set once any IDR slice is buffered and cleared by the handler after each frame.
     */
    public boolean idrFrame = false;

    public NalUnitBuffer() {
        idrFrame = false;
        count = 0;
        units = new NalUnit[400];
        seqNumbers = new int[400];
    }
}
