package payload;

/** A piece of a fragmented video frame, as FrameBuffer collects them. */
public final class PayloadFragment {
    public final byte[] data;
    public boolean first, last;

    public PayloadFragment(byte[] data) {
        this.data = data;
    }

    public PayloadFragment(byte[] packet, int offset, int length) {
        this(java.util.Arrays.copyOfRange(packet, offset, offset + length));
    }
}
