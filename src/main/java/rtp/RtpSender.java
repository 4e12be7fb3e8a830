package rtp;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.video.call.DecoderBroadcaster;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

import timber.log.Timber;

public final class RtpSender {

    public DatagramSocket socket;

    public byte[] buffer;

    public short sequenceNumber = 0;

    public RtpSender() throws SocketException {
        this.socket = new DatagramSocket();
        // Holds the 12-byte header plus the largest payload callers write. For example, 14 + 1100
        // = 1114 bytes fits within 1120.
        this.buffer = new byte[1120];
        // The first byte is:
        // (2 bits: version)(1 bit: padding)(1 bit: extension)(4 bits: csrc count)

        Random random = new Random();
        // One random SSRC is chosen per sender and written big-endian into bytes 8–11.
        int ssrc = random.nextInt();

        // RTP version 2, no padding, no extension, no CSRCs
        buffer[0] = (byte) 0x80;

        buffer[1] = (byte) 0x00; // dynamic payload, no marker atm
        // Payload type 0x63 (99) fills the low 7 bits. Bit 7 is the marker and stays clear here.
        buffer[1] = (byte) ((0x63 & 0x7F) | buffer[1]);

        // Leave sequence number as zero for now

        // Timestamp will also be zero for now

        // SSRC is a random 32-bit number

        buffer[8] = (byte) (ssrc >> 24 & 0xFF);
        buffer[9] = (byte) (ssrc >> 16 & 0xFF);
        buffer[10] = (byte) (ssrc >> 8 & 0xFF);
        buffer[11] = (byte) (ssrc & 0xFF);

    }

    /**
     * Length counts from buffer start, header included. The packet is sent only if the video
     * socket is open, the call is active and a broadcast is pending. Otherwise it is dropped,
     * though the sequence number has already advanced.
     */
    public void sendPacket(int length) throws IOException {   //RTP Packet

        DatagramPacket packet = new DatagramPacket(this.buffer, length);
        packet.setSocketAddress(SIPProvider.videoRemoteAddress);

        Timber.d("sendVideoData: " + DecoderBroadcaster.broadcastPending + " SIPProvider.videoSocket: " + SIPProvider.videoSocket +
                (SIPProvider.videoSocket != null ? (" SIPProvider.videoSocket.isClosed(): " + SIPProvider.videoSocket.isClosed()) : "") +
                " SeqNO: " + sequenceNumber);
        try {
            if (SIPProvider.videoSocket != null && !SIPProvider.videoSocket.isClosed() && SIPProvider.isCallActive() && DecoderBroadcaster.broadcastPending) {
                SIPProvider.videoSocket.send(packet);
                Timber.d("Rtp sent using LocalVideoSocket: " + SIPProvider.videoSocket.getLocalSocketAddress() + " to :" + SIPProvider.videoRemoteAddress);
            }

        } catch (Exception e) {
            // Send errors are logged and swallowed, so callers never see them.
            e.printStackTrace();
        }
        // If marker was set, we need to unset it again
        buffer[1] = (byte) (buffer[1] & ~0x80);
    }

    public void setMarker() {
        // The marker stays set until the next sendPacket clears it, even if that send is skipped.
        buffer[1] = (byte) (buffer[1] | 0x80);
    }


    public void writeSequence() {
        // Sequence number is 16 bits, in bytes 2 and 3
        buffer[2] = (byte) (sequenceNumber >> 8 & 0xFF);
        buffer[3] = (byte) (sequenceNumber & 0xFF);
        // The short wraps from 32767 to -32768, so the low 16 bits go 0x7FFF to 0x8000, continuing
        // the RTP count.
        sequenceNumber++;
    }


    public void writeTimestamp(long timeCounter) {
        // The int cast keeps the low 32 bits, so the timestamp wraps modulo 2^32.
        int timeStamp = (int) (timeCounter & 0xFFFFFFFF);
        buffer[4] = (byte) (timeStamp >> 24 & 0xFF);
        buffer[5] = (byte) (timeStamp >> 16 & 0xFF);
        buffer[6] = (byte) (timeStamp >> 8 & 0xFF);
        buffer[7] = (byte) (timeStamp & 0xFF);
    }
}
