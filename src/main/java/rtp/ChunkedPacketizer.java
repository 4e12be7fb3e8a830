/*
 * Turns queued media frames into RTP packets that carry a two-byte header at bytes 12 and 13.
 * Frames of up to 1100 bytes go out whole, and larger ones are split into 1100-byte chunks. All
 * packets of a frame share one timestamp: milliseconds since run() started, times 90. The marker
 * bit is set only on a frame's last packet, and RtpSender.sendPacket clears it after each send.
 * Any exception ends the loop and closes the sender's socket.
 */
package rtp;

import android.os.SystemClock;

import media.MediaFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

import timber.log.Timber;

public final class ChunkedPacketizer extends BasePacketizer {

    public long startTime;

    public ChunkedPacketizer(BlockingQueue<MediaFrame> queue) throws SocketException {
        super(queue);
    }

    public void sendFragmented(MediaFrame mediaFrame) throws Exception {
        // Ceiling division into 1100-byte chunks: a 2500-byte frame gives (2500 + 1099) / 1100 = 3
        // chunks of 1100, 1100 and 300 bytes.
        int numFrames = (mediaFrame.data.length + 1100 - 1) / 1100;

        rtpSender.writeTimestamp((SystemClock.elapsedRealtime() - this.startTime) * 90L);
        buffer[13] = 0x00;

        for (int i = 0; i < numFrames; i++) {
            int copyLength = mediaFrame.data.length - i * 1100 > 1100 ? 1100 : mediaFrame.data.length - i * 1100;
            // Only the first chunk is flagged as a start
            buffer[12] = (byte) (i == 0 ? 4 : 0x00);
            // Payload starts at byte 14, after the 12-byte RTP header and the two header bytes, so
            // a full chunk ends at byte 1114 inside the 1120-byte buffer.
            System.arraycopy(mediaFrame.data, i * 1100, buffer, 14, copyLength);
            if (i == (numFrames) - 1)
                rtpSender.setMarker();
            rtpSender.writeSequence();
            rtpSender.sendPacket(14 + copyLength);
        }

    }

    public void sendSingle(MediaFrame mediaFrame) throws Exception {
        buffer[12] = 4;
        buffer[13] = 0;
        System.arraycopy(mediaFrame.data, 0, buffer, 14, mediaFrame.data.length);
        rtpSender.setMarker();
        rtpSender.writeTimestamp((SystemClock.elapsedRealtime() - this.startTime) * 90L);
        Timber.i("Sending " + mediaFrame.data.length + " bytes");
        rtpSender.writeSequence();
        rtpSender.sendPacket(mediaFrame.data.length + 14);
    }

    @Override
    public void run() {

        this.startTime = SystemClock.elapsedRealtime();
        running = true;

        buffer[12] = 0;
        buffer[13] = 0;

        while (running) {
            try {
                Timber.i("" + SystemClock.elapsedRealtime());

                MediaFrame mediaFrame = queue.take();
                // A frame of exactly 1100 bytes still goes out as one packet.
                if (mediaFrame.data.length <= 1100)
                    sendSingle(mediaFrame);
                else
                    sendFragmented(mediaFrame);

            } catch (Exception e) {
                running = false;
                Timber.e("IOException: " + e.getMessage());
                e.printStackTrace();
            }

        }
        Timber.d("Packetizer stopped !");
        rtpSender.socket.close();

    }

}
