/*
 * Turns RTP packets into video frames of type 2 for the player, skipping the 12-byte RTP header
 * plus 4 further bytes. A bit in the first byte after the RTP header marks the packet that starts
 * a frame, and the RTP marker bit marks the one that ends it. A packet that both starts and ends a
 * frame becomes a frame directly. Longer frames are collected in a FrameBuffer and assembled once
 * the marker arrives.
 */
package app.video.rtp;

import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.net.SocketException;

import payload.PayloadFragment;

public final class H263PacketHandler extends RtpPacketReceiver {
    public FrameBuffer buffer;
    public PayloadFragment lastPacket = null;
    public VideoFrame frame = null;

    public H263PacketHandler(VideoPlayer instance) throws SocketException {
        videoPlayer = instance;
        buffer = new FrameBuffer();
    }

    @Override
    public final void handlePacket(byte[] payload) {
        // A new RTP timestamp means a new frame, so fragments left over from the previous one are
        // dropped.
        if (buffer.timestamp != timestamp)
            buffer.reset();
        buffer.timestamp = timestamp;

        // Shorter packets carry nothing after the 16 skipped bytes, although they have already
        // updated the buffer timestamp.
        if (this.packetLength < 16)
            return;

        // Mask 0x4 picks bit 2, so 0x04 gives 1 and 0x03 gives 0.
        int start = (payload[12] & 0x4) >> 2;
        if (start == 1) {
            buffer.reset();
            buffer.timestamp = timestamp;
            // Without the marker the frame continues in later packets, so only this first fragment
            // is buffered.
            if (!isMarkerSet()) {
                lastPacket = new PayloadFragment(payload, 16, this.packetLength - 16);
                lastPacket.first = true;
                buffer.insert(lastPacket, this.sequenceNumber);
                return;
            }
            frame = new VideoFrame(payload, 16, this.packetLength - 16, 2);
            frame.presentationTime = 0;
        } else {
            lastPacket = new PayloadFragment(payload, 16, this.packetLength - 16);
            if (!isMarkerSet()) {
                buffer.insert(lastPacket, this.sequenceNumber);
                return;
            }
            lastPacket.last = true;
            buffer.insert(lastPacket, this.sequenceNumber);
            // The fragments are joined in sequence order, whether or not any fragment between
            // start and end is missing.
            frame = new VideoFrame( buffer.assemble(), 2);
            frame.presentationTime = 0;
            buffer.reset();
        }
        if (frame != null)
            videoPlayer.addFrame(frame);

        // isPlaying is static, so the player is started after the first frame is queued.
        if (!VideoPlayer.isPlaying) {
            startPlayer();
        }
    }
}
