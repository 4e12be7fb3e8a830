package media;

/** One encoded video frame for a packetizer: an H.264 NAL unit (no start code) or an H.263 picture. */
public final class MediaFrame {
    public byte[] data;
    /** milliseconds, the clock of DecoderBroadcaster.lastBroadcastTime */
    public long timestamp;
    public boolean isFfmpegFrame;
    public boolean isPacketMarked;

    public MediaFrame(byte[] data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }
}
