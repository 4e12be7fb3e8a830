/*
 * Decodes RTP datagrams handed over by the receiver threads and queues their payloads on the
 * shared MediaDataPlayer, and also drives that player's AudioTrack, speakerphone and Bluetooth SCO
 * routing. Wire options are copied from SIPProvider's config in the constructor and refreshed by
 * reconfigure, which also rebuilds the track, loads the ring-back frames and resumes the
 * UdpReceiver on SIPProvider.rtpSocket. handleIncomingPacket takes the sequence from either the
 * standard header or a compact byte-saver trailer, then enqueues one packet or, in the random
 * layout, several sub-packets.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.SocketAddress;

import timber.log.Timber;

public final class RtpSession {

    public MediaDataPlayer audioPlayer;
    public SIPProvider sipProvider;
    public UdpReceiver receiver;
    public boolean byteSaverEnabled;
    /**
     * High byte of rebuilt one-byte sequences, plus one; advanced once per wrap of the low byte.
     */
    public int sequenceCounter;
    /**
     * Set by a low byte of 20 or less, so that the next value in 21..50 advances sequenceCounter
     * exactly once.
     */
    public boolean lowSignal;
    public int rtpHeaderLength;
    public int duplicateOutgoingPacket;
    public int useOneByteSequence;
    public int useXorRtp;
    public boolean bypassActive;
    /**
     * Shared by all sessions; volatile for readers, while writes go through the class-synchronized
     * methods so concurrent additions are not lost.
     */
    public static volatile int dataReceivedSoFar = 0;

    synchronized public static void increaseDataReceived(){
        dataReceivedSoFar += 1;
        timber.log.Timber.d("callQualityRunnable: increaseDataReceivedSoFar: " + dataReceivedSoFar);
    }

    synchronized public static void resetDataReceived(){
        dataReceivedSoFar = 0;
        timber.log.Timber.d("callQualityRunnable: resetDataReceivedSoFar: " + dataReceivedSoFar);
    }

    /**
     * Unless social bypass is enabled (value 1), a UdpReceiver is started with no socket; it stays
     * paused until reconfigure resumes it with one.
     */
    public RtpSession(SIPProvider sipProvider) {
        this.byteSaverEnabled = false;
        this.receiver = null;
        this.sipProvider = sipProvider;
        byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
        useXorRtp = SIPProvider.getConfig().useXorRTP;
        duplicateOutgoingPacket = SIPProvider.getConfig().duplicateOutgoingPacket;
        useOneByteSequence = SIPProvider.getConfig().useOneByteSequence;
        rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
        int bufferLen = SIPProvider.getConfig().jitterBufferLength;
        audioPlayer = MediaDataPlayer.getInstance(sipProvider);
        bypassActive = false;
        if (SIPProvider.getConfig().enableSocialBypass != 1) {
            receiver = new UdpReceiver(sipProvider, audioPlayer, this, null);
            receiver.start();
        }
    }

    public final void restartPlayback() {
        if (audioPlayer.audioTrack != null) {
            // Stop then flush discards audio already buffered in the track before play restarts
            // it.
            audioPlayer.audioTrack.stop();
            audioPlayer.audioTrack.flush();
            audioPlayer.audioTrack.play();
        }
        audioPlayer.resetQueue();
    }

    public final void stopPlayback() {
        // AudioTrack.pause throws IllegalStateException on a track that is not initialized, hence
        // the state check.
        if (audioPlayer.audioTrack != null && audioPlayer.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioPlayer.audioTrack.pause();
        }
        audioPlayer.resetQueue();
        audioPlayer.audioManager.setSpeakerphoneOn(false);
        WebRTCEchoCanceller.speakerphoneOn = false;

        // The receiver is paused unless bypass is enabled and not yet active; its loop sees the
        // flag before its next receive.
        if (SIPProvider.getConfig().enableSocialBypass != 1 || bypassActive)
            if (receiver != null) receiver.paused = true;
    }

    public final void reconfigure() {
        byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
        useXorRtp = SIPProvider.getConfig().useXorRTP;
        duplicateOutgoingPacket = SIPProvider.getConfig().duplicateOutgoingPacket;
        useOneByteSequence = SIPProvider.getConfig().useOneByteSequence;
        rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
        int bufferLen = SIPProvider.getConfig().jitterBufferLength;
        audioPlayer.resetQueue();
        audioPlayer.packetCount = 0;
        // A new track is built at 8000 Hz mono 16-bit PCM with twice the minimum buffer when none
        // exists or the previous one failed to initialize.
        if (audioPlayer.audioTrack == null || audioPlayer.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            audioPlayer.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
                    AudioTrack.MODE_STREAM);
        }
        if (audioPlayer.audioTrack != null) {
            audioPlayer.audioTrack.flush();
            audioPlayer.audioTrack.play();
            // Load the ring back tone from the app assets
            byte[] rbtBytes;
            try {
                InputStream stream = audioPlayer.provider.dialerService.getAssets().open("rbt.g729");
                try {
                    // The whole ring-back asset becomes currentFrame and its size goes to
                    // frameLimit; on IOException currentFrame is null.
                    rbtBytes = new byte[audioPlayer.frameLimit = stream.available()];
                    stream.read(rbtBytes);
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                rbtBytes = null;
            }
            audioPlayer.currentFrame = rbtBytes;
            // MODE_IN_COMMUNICATION is recorded as 0; any other mode is kept as read.
            if ((audioPlayer.audioMode = audioPlayer.audioManager.getMode()) == AudioManager.MODE_IN_COMMUNICATION) {
                audioPlayer.audioMode = 0;
            }
            Timber.i("dana testing here first " + audioPlayer.audioMode);
        }
        if (SIPProvider.packetizationTime == 120) {
            audioPlayer.framesPerPacket = 6;
        } else {
            audioPlayer.framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
        }
        // Same gate as stopPlayback; an existing receiver is resumed, otherwise one is created,
        // started and resumed.
        if (SIPProvider.getConfig().enableSocialBypass != 1 || bypassActive)
            if (receiver != null) receiver.resume(SIPProvider.rtpSocket);
            else {
                receiver = new UdpReceiver(sipProvider, audioPlayer, this, SIPProvider.rtpSocket);
                receiver.start();
                receiver.resume(SIPProvider.rtpSocket);
            }
    }

    public final void enableSpeakerphone() {
        try {
            audioPlayer.audioManager.setSpeakerphoneOn(true);
            WebRTCEchoCanceller.speakerphoneOn = true;
            WebRTCEchoCanceller canceller = audioPlayer.echoCanceller;
            if (canceller != null) {
                canceller.resetEchoCancellerPJ();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void disableSpeakerphone() {
        try {
            audioPlayer.audioManager.setSpeakerphoneOn(false);
            WebRTCEchoCanceller.speakerphoneOn = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startBluetoothSco() {
        audioPlayer.audioManager.startBluetoothSco();
        audioPlayer.audioManager.setBluetoothScoOn(true);
    }

    public final void stopBluetoothSco() {
        audioPlayer.audioManager.setBluetoothScoOn(false);
        audioPlayer.audioManager.stopBluetoothSco();
    }

    /**
     * The received bytes are copied into a fresh RtpPacket with 10 spare bytes, so the receiver's
     * buffer can be reused at once and the one-byte-sequence step can append a byte. Packets
     * outside 2..1500 bytes, without a sequence, with negative payload, or rejected by
     * isUniqueSequence are not queued.
     */
    public final void handleIncomingPacket(DatagramPacket packet) {
        int size = packet.getLength();
        RtpPacket rtpPacket = new RtpPacket(size + 10);
        System.arraycopy(packet.getData(), 0, rtpPacket.buffer, 0, packet.getLength());

        // Flag the bypass path as working once a packet arrives from one of its servers
        if (bypassActive) {
            SocketAddress socketAddress = packet.getSocketAddress();
            // Runs before the size check, so even a packet dropped below marks the bypass path as
            // working.
            if (sipProvider.bypassPacketReceived == 0) {
                for (int i = 0; i < SIPProvider.bypassServerAddresses.size(); i++) {
                    if (socketAddress.equals(SIPProvider.bypassServerAddresses.get(i))) {
                        sipProvider.bypassPacketReceived = 1;
                        break;
                    }
                }
            }
        }

        if (size > 1500 || size < 2) {
            return;
        }

        byte[] buffer = rtpPacket.buffer;
        int sequence = 0;

        if (byteSaverEnabled) {
            // Strip the duplicate marker trailer (..., 0xfc, 0xfd, 0xfe, 0xff)
            if (duplicateOutgoingPacket != 0 && (buffer[size - 1] & 0xff) == 0xff && (buffer[size - 2] & 0xff) == 0xfe) {
                int i = 1;
                while (true) {
                    if (size - 2 - i < 0) {
                        return;
                    }
                    if ((buffer[size - 2 - i] & 0xff) != 0xfe - i) {
                        size = size - 1 - i;
                        break;
                    }
                    i++;
                }
            }

            if (useXorRtp != 0) {
                for (int i = 1; i < size; i++) {
                    buffer[i] ^= buffer[0];
                }
            }

            // Rebuild the high byte of the sequence number from the one-byte sequence
            if (useOneByteSequence != 0) {
                // Example with sequenceCounter 5: byte 200 yields 0x04C8, byte 10 yields 0x050A,
                // byte 30 moves the counter to 6 and yields 0x051E, and a later 200 yields 0x05C8,
                // so order stays ascending across the wrap.
                int counter = sequenceCounter;
                int lastByte = buffer[size - 1] & 0xff;
                if (lastByte <= 20) {
                    counter = counter + 1;
                    lowSignal = true;
                } else {
                    if (lastByte <= 50) {
                        if (lowSignal) {
                            counter = counter + 1;
                            sequenceCounter = counter;
                            lowSignal = false;
                        }
                    }
                }
                int offset = size + 1;
                // Written one past the current end, inside the spare bytes, so the high byte
                // becomes last.
                buffer[offset - 1] = (byte) ((counter - 1) & 0xff);
                size = offset;
            }
            if (size < 2) {
                return;
            }
            sequence = (((buffer[size - 1] & 0xff) << 8) | (buffer[size - 2] & 0xff));
        } else {
            if (size < 4) {
                return;
            }
            // Standard RTP header: bytes 2 and 3 hold the sequence big-endian.
            sequence = (((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff));
        }

        if (audioPlayer.packetQueue.isUniqueSequence(sequence)) {
            if (SIPProvider.getConfig().randomOutgoingPacket) {
                this.randomizeOutPacket(rtpPacket, size);
            } else {
                // Example: header 12 and size 172 give payload 160, or 156 if the padding bit
                // (0x20 of byte 0) is set and the last byte is 4; byte saver also drops the two
                // sequence bytes.
                int i = 0 + rtpHeaderLength;
                int j = 6;
                if (byteSaverEnabled == true) {
                    j = size - rtpHeaderLength - 2;
                } else {
                    j = size - rtpHeaderLength;
                    if (j > 0 && (buffer[0] & 0x20) > 0) {
                        int paddedLen = buffer[i + j - 1] & 0xff;
                        j = j - paddedLen;
                    }
                }
                if (j < 0) {
                    return;
                }

                rtpPacket.csrcCount = byteSaverEnabled == true ? 0 : 12;
                rtpPacket.payloadLength = j;
                rtpPacket.headerLength = i;
                rtpPacket.sequence = sequence;

                try {
                    audioPlayer.packetQueue.enqueue(rtpPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    // Splits a packet made of length-prefixed sub-packets and queues each of them
    private void randomizeOutPacket(RtpPacket packet, int length) {
        byte[] buffer = packet.buffer;
        byte tmp = buffer[0];
        // Swapping bytes 0 and 2 makes the value that arrived at byte 2 the first length prefix.
        buffer[0] = buffer[2];
        buffer[2] = tmp;
        int offset = 0;
        while (offset < length) {
            int subLength = buffer[offset] & 0xff;

            if (subLength > 0) {
                // Each sub-packet is a length byte L and L bytes; parsing stops at L 0, L under
                // header plus 2, or L past the end. Example: header 12 and L 22 give payload 8 and
                // advance offset by 23.
                if (offset + 1 + subLength > length || subLength < 2 || subLength < rtpHeaderLength + 2) {
                    break;
                }
                RtpPacket subPacket = new RtpPacket(subLength);
                System.arraycopy(buffer, offset + 1, subPacket.buffer, 0, subLength);
                offset = offset + subLength + 1;
                byte[] subBuffer = subPacket.buffer;
                int seq = (((subBuffer[subLength - 1] & 0xff) << 8) | (subBuffer[subLength - 2] & 0xff));
                subPacket.csrcCount = 0;
                subPacket.payloadLength = subLength - rtpHeaderLength - 2;
                subPacket.headerLength = rtpHeaderLength;
                subPacket.sequence = seq;

                try {
                    audioPlayer.packetQueue.enqueue(subPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
    }

    /**
     * Adds 6 under the same class lock as the other counter methods.
     */
    public static synchronized void addSixDataReceived() {
        dataReceivedSoFar = dataReceivedSoFar + 6;
        timber.log.Timber.d("callQualityRunnable: increaseDataReceivedSoFar: " + dataReceivedSoFar);
    }
}
