package rtp;

import app.video.call.DecoderBroadcaster;

import media.MediaFrame;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

import timber.log.Timber;

public final class H264Packetizer extends BasePacketizer {

    /**
     * This holds a reference to the SPS and PPS packet data that must be sent with each key frame.
     * SPS should be sent first, followed by PPS.
     */
    public byte[] spsBytes = null, ppsBytes = null;

    /**
     * Fragments use 14 + 1086 = 1100 bytes of the buffer.
     */
    public int maxPayloadSize = 1086;

    /**
     * Set by run() for each frame before any send method runs. The send methods copy this many
     * bytes, not the array length.
     */
    public int naluLength;

    public H264Packetizer(BlockingQueue<MediaFrame> queue) throws SocketException {
        super(queue);
    }


    public void sendNaluWithMarker(byte[] nalu, long pts, boolean mark) throws IOException {

        Timber.d("Sending single FFMPEGSingleNALU " + String.format("%02X ", nalu[0]) + " length: " + nalu.length);
        // The whole frame goes in one packet, whatever its size, so it must be at most 1108 bytes
        // to fit after the header.
        System.arraycopy(nalu, 0, this.buffer, 12, naluLength);

        if (mark)
            rtpSender.setMarker();

        rtpSender.writeTimestamp((pts - this.baseTime) * 90L);

        rtpSender.writeSequence();

        rtpSender.sendPacket(12 + naluLength);

    }


    public void sendFragmentedNalu(byte[] naluData, long pts) throws IOException {

        Timber.d("Sending single FragmentedNALU " + String.format("%02X ", naluData[0]) + " length: " + naluData.length);

        final int nalType = naluData[0];
        // The original 1-byte NAL header is not copied and is rebuilt from the FU bytes instead.
        // For example, naluLength 3000 gives dataLength 2999, sent as 1086, 1086 and 827.
        final int dataLength = naluLength - 1;
        final int numFrames = (dataLength + maxPayloadSize - 1) / maxPayloadSize;

        rtpSender.writeTimestamp((pts - this.baseTime) * 90L);

        // Insert the FU indicator and FU header
        // Set FU indicator type to the FU_A constant
        // Keep the F and NRI bits of the original NAL header
        buffer[12] = (byte) (0x1C | (nalType & 0xE0));

        for (int i = 0; i < numFrames; i++) {
            final int copyLength = dataLength - i * maxPayloadSize > maxPayloadSize ? maxPayloadSize : dataLength - i * maxPayloadSize;
            // Calculate FU header
            boolean start = i == 0;
            boolean end = i == (numFrames - 1);
            // Set FU header to that type
            buffer[13] = (byte) ((start ? 0x80 : 0x00) | (end ? 0x40 : 0x00) | (nalType & 0x1F));
            // Offset 1 skips the original NAL header byte.
            System.arraycopy(naluData, 1 + i * maxPayloadSize, buffer, 14, copyLength);
            // Set marker bit if this is the end of the nal
            if (i == (numFrames - 1))
                rtpSender.setMarker();
            // Send the packet
            rtpSender.writeSequence();
            rtpSender.sendPacket(14 + copyLength);
        }


    }


    public void sendSpsPps(long pts) throws IOException {
        // Nothing is sent until both are set. Each array must begin with a 4-byte start code,
        // which is stripped. Both packets share one timestamp and carry no marker.
        if (spsBytes != null && ppsBytes != null) {

            rtpSender.writeTimestamp((pts - this.baseTime) * 90L);
            // once we have an SPS and a PPS, insert them into our byte buffer

            // Copy the SPS into the packet, ignoring the 00 00 00 01 at the start

            System.arraycopy(spsBytes, 4, buffer, 12, spsBytes.length - 4);

            rtpSender.writeSequence();
            rtpSender.sendPacket(spsBytes.length + 12 - 4);

            // Copy the PPS into the packet, ignoring the 00 00 00 01 at the start

            System.arraycopy(ppsBytes, 4, buffer, 12, ppsBytes.length - 4);

            rtpSender.writeSequence();
            rtpSender.sendPacket(12 + ppsBytes.length - 4);
            Timber.d("SPS-PPS sending SPS: " + String.format("%02X ", spsBytes[0]) + " PPS: " + String.format("%02X ", ppsBytes[0]));
        }
    }

    /**
     * The caller ensures naluLength < maxPayloadSize, so the NALU fits after the 12-byte header.
     */
    public void sendSingleNalu(final byte[] naluData, long pts) throws IOException {
        Timber.d("Sending single NALU " + String.format("%02X ", naluData[0]) + " length: " + naluData.length);
        // Since this NAL unit has only one packet, the marker bit is set
        // Copy in the data from the NAL
        System.arraycopy(naluData, 0, this.buffer, 12, naluLength);
        rtpSender.setMarker();
        rtpSender.writeTimestamp((pts - this.baseTime) * 90L);
        rtpSender.writeSequence();
        rtpSender.sendPacket(naluLength + 12);

    }

    @Override
    public synchronized void run() {
        try {

            // Frame timestamps are subtracted from this base and scaled by 90, so they must share
            // its millisecond unit.
            long lastBroadcastTime = DecoderBroadcaster.lastBroadcastTime;
            if (lastBroadcastTime > 0)
                this.baseTime = lastBroadcastTime;
            else
                this.baseTime = System.currentTimeMillis();

            Timber.i("setting startTime starting packetizer with new timetamp: " + baseTime);
            this.running = true;

            while (running) {
                MediaFrame frameData;
                frameData = this.queue.take();
                byte[] naluData = frameData.data;
                // Frames without data are skipped without stopping the loop.
                if (naluData == null)
                    continue;

                naluLength = naluData.length;
                // An NALU less than 0 is invalid
                if (naluLength < 0)
                    return;
                // FFmpeg frames skip SPS/PPS insertion and fragmentation. The marker comes from
                // the frame itself.
                if (frameData.isFfmpegFrame) {
                    Timber.i("sending frame type: " + (frameData.data[0] & 0x1F) + " isPacketMarked: " + frameData.isPacketMarked);
                    sendNaluWithMarker(frameData.data, frameData.timestamp, frameData.isPacketMarked);
                    continue;
                }

                // NALU type 5 is an IDR frame, which is preceded by SPS and PPS
                final int type = naluData[0] & 0x1F;
                if (type == 5) {
                    sendSpsPps(frameData.timestamp);
                }

                // If the length of the NAL unit is less than the max packet size, we can just send it as is.
                if (naluLength < maxPayloadSize) {
                    sendSingleNalu(naluData, frameData.timestamp);
                }
                // Otherwise, we send it as fragmentation units.
                else {
                    sendFragmentedNalu(naluData, frameData.timestamp);
                }

            }
        } catch (Exception e) {
            // Any exception, including an interrupt while waiting in take(), ends the packetizer.
            e.printStackTrace();
        }

    }


}
