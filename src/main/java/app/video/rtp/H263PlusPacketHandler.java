/*
 * Turns RTP packets into video frames of type 0 for the player, skipping the 12-byte RTP header
 * plus 2 further bytes. Bit 2 of the first byte after the RTP header flags a packet that starts a
 * frame, and the RTP marker bit flags the one that ends it. Single-packet frames are built
 * directly. Other frames are buffered in a FrameBuffer, sorted by sequence number, and assembled
 * on the marker packet.
 */
package app.video.rtp;

import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.net.SocketException;

import payload.PayloadFragment;

import timber.log.Timber;

public final class H263PlusPacketHandler extends RtpPacketReceiver {
    public FrameBuffer buffer;
    public PayloadFragment lastPacket = null;
    public VideoFrame frame = null;

    public H263PlusPacketHandler(VideoPlayer instance) throws SocketException {
        videoPlayer = instance;
        buffer = new FrameBuffer();
    }

    @Override
    public final void handlePacket(byte[] payload) {
        Timber.d("H263+");
        // A change of RTP timestamp discards fragments of the previous frame before this packet is
        // examined.
        if (buffer.timestamp != timestamp)
            buffer.reset();
        buffer.timestamp = timestamp;
        // Packets of 14 bytes or fewer have no payload after the skipped prefix.
        if (this.packetLength < 14)
            return;

        // For example, 0x04 in that byte gives start 1, while 0x00 gives 0.
        int start = (payload[12] & 0x4) >> 2;
        if (start == 1) {
            buffer.reset();
            buffer.timestamp = timestamp;
            // A starting packet without the marker is the first of several, so it is buffered and
            // the method returns.
            if (!isMarkerSet()) {
                lastPacket = new PayloadFragment(payload, 14, this.packetLength - 14);
                lastPacket.first = true;
                buffer.insert(lastPacket, this.sequenceNumber);
                return;
            }
            frame = new VideoFrame(payload, 14, this.packetLength - 14, 0);
            frame.presentationTime = 0;
        } else {
            lastPacket = new PayloadFragment(payload, 14, this.packetLength - 14);
            if (!isMarkerSet()) {
                buffer.insert(lastPacket, this.sequenceNumber);
                return;
            }
            lastPacket.last = true;
            buffer.insert(lastPacket, this.sequenceNumber);
            // Fragments are joined in ascending sequence order without checking that the run
            // between start and end is complete.
            frame = new VideoFrame(buffer.assemble(), 0);
            frame.presentationTime = 0;
            buffer.reset();
        }

        if (frame != null)
            videoPlayer.addFrame(frame);


        // isPlaying is a static flag, so startPlayer runs only while no player reports playing.
        if (!VideoPlayer.isPlaying) startPlayer();
    }
}
