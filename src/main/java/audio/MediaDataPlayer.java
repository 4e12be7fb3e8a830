/*
 * Runs a playback thread that takes RTP packets from a jitter queue, cuts each payload into codec
 * frames, decodes them to 16-bit mono PCM at 8000 Hz and writes them to a voice-call AudioTrack.
 * The constructor builds the codecs, the track and the queue, then starts the thread at once;
 * getInstance keeps one shared player. run hands slices of 80, 10 or 2 bytes, or a whole OPUS
 * payload, to processPacket. processPacket picks a decoder from the static SIPProvider.codecType,
 * applies gain, writes the samples, feeds them to the echo canceller and can save them to
 * pcmHistory.
 */
package audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.elvalio.itelmobiledialer.media.AudioInterface;
import com.elvalio.itelmobiledialer.media.OPUSInterface;
import com.elvalio.itelmobiledialer.media.PriorityPacketQueue;
import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.util.LinkedList;

import timber.log.Timber;

/**
 * Handles media packet processing and playback.
 * Runs in a dedicated thread to decode and play audio through AudioTrack.
 */
@SuppressLint("NewApi")
public final class MediaDataPlayer extends Thread {

    /**
     * Set true when run starts; the loop ends once it is cleared, and volatile makes a write from
     * another thread visible to the loop.
     */
    public volatile boolean running = false;

    public static MediaDataPlayer instance;
    public SIPProvider provider;

    public PriorityPacketQueue packetQueue;

    public AudioManager audioManager;
    public AudioTrack audioTrack;

    public AudioInterface audioCodec;
    public OPUSInterface opusCodec;
    public UlawCodec pcmCodec;
    public ALawEncoder secondaryCodec;

    /**
     * Static and shared by every instance; the constructor overwrites it with twice the configured
     * jitter length, with a floor of 5.
     */
    public static int packetBufferSize = 20;
    public int framesPerPacket;

    public int packetCount;

    public WebRTCEchoCanceller echoCanceller;
    /**
     * Static list of 80-sample copies of decoded audio, appended only while
     * SIPProvider.saveReceivedAudio is set.
     */
    public static LinkedList<short[]> pcmHistory = new LinkedList<short[]>();
    public boolean useFixedGain;

    /**
     * Cursor state for playBufferedFrame: currentFrame is read 10 bytes at a time from readPos,
     * which wraps back to 0 at frameLimit.
     */
    public byte[] currentFrame;
    public int readPos;
    public int audioMode;
    public int frameLimit;

    /**
     * Passed to the G.729 decoder and cleared at the end of every processPacket and
     * playBufferedFrame call.
     */
    public int decodeCount;
    /**
     * The 480-sample pcmBuffer holds up to 60 ms at 8000 Hz; frameBuffer only receives a copy of
     * each payload, and decoding reads the payload directly.
     */
    public byte[] frameBuffer = new byte[800];
    public short[] pcmBuffer = new short[480];

    /**
     * Constructs the MediaDataPlayer with the given SIPProvider.
     * Initializes decoders, AudioTrack, jitter buffer, and starts the playback thread.
     */
    public MediaDataPlayer(SIPProvider provider) {
        super("MediaDataPlayer");

        this.provider = provider;
        this.audioManager = (AudioManager) provider.dialerService.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        this.framesPerPacket = provider.getConfig().OUTGOING_FRAME_PER_PACKET;


        this.echoCanceller = WebRTCEchoCanceller.getInstance(audioManager);

        this.audioCodec = AudioInterface.getInstance();
        this.opusCodec = new OPUSInterface();
        this.pcmCodec = UlawCodec.getInstance();
        this.secondaryCodec = ALawEncoder.getInstance();

        // The track buffer is twice the platform minimum for 8000 Hz mono 16-bit output.
        int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2,
                AudioTrack.MODE_STREAM);

        int preferredBufferSize = provider.getConfig().jitterBufferLength;

        // Example: a jitterBufferLength of 3 gives 6 slots; a length of 2 gives 4, which the check
        // below raises to 5.
        packetBufferSize = preferredBufferSize * 2; // to handle packet jittering

        if (packetBufferSize < 5)
            packetBufferSize = 5;

        this.packetQueue = new PriorityPacketQueue(packetBufferSize,
                800, preferredBufferSize, 20);

        this.useFixedGain = NetworkUtil.shouldReduceGain();

        // The thread starts inside the constructor, so every field above must be set before this
        // call.
        start();
    }

    /**
     * Applies a linear gain factor to a buffer of PCM 16-bit samples.
     * Clips values so they fit within the Java short range [-32768, 32767].
     */
    public static void applyGain(short[] pcmSamples, int sampleCount, double gainFactor) {
        // The limits are checked before multiplying, so the product never overflows the short
        // cast. Example: at gain 1.5 the upper limit is about 21845, so 22000 becomes 32767 while
        // 1000 becomes 1500.
        double maxGainThreshold = (Short.MAX_VALUE / gainFactor);
        double minGainThreshold = (Short.MIN_VALUE / gainFactor);

        for (int pos = 0; pos < sampleCount; pos++) {
            if (pcmSamples[pos] > maxGainThreshold) { // clipping detected
                pcmSamples[pos + 0] = Short.MAX_VALUE;
            } else if (pcmSamples[pos] < minGainThreshold) { // clipping
                // detected
                pcmSamples[pos + 0] = Short.MIN_VALUE;
            } else { // multiplication won't lead to clipping
                pcmSamples[pos + 0] = (short) (pcmSamples[pos + 0] * gainFactor);
            }
        }
    }

    /**
     * Returns the singleton instance of MediaDataPlayer.
     * Creates a new instance if it does not already exist.
     */
    public static synchronized MediaDataPlayer getInstance(SIPProvider provider) {
        // The method is synchronized, so concurrent first calls construct only one player.
        if (instance == null) {
            instance = new MediaDataPlayer(provider);
        }

        return instance;
    }

    /** Plays one frame of previously buffered audio data to AudioTrack. */
    public final void playBufferedFrame() {
        if (currentFrame == null)
            return;

        // Decodes one 10-byte frame at readPos into 80 samples, which is 10 ms at 8000 Hz.
        this.audioCodec.decode(currentFrame, readPos, 10, this.pcmBuffer, decodeCount);

        this.audioTrack.write(pcmBuffer, 0, 80);

        if (WebRTCEchoCanceller.enabled) {
            echoCanceller.feedPlayerDataPJ(pcmBuffer, 1);
        }

        // Example with frameLimit 100: readPos 80 moves to 90, and 90 wraps to 0 because 90 is not
        // below 90.
        readPos = (readPos < (frameLimit - 10)) ? (readPos + 10) : 0;

        decodeCount = 0;

        if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            this.audioTrack.play();
        }
    }

    /** Processes and plays audio packets based on codec type or OPUS payload. */
    public final void processPacket(byte[] payload, int offset, int length) {
        Timber.i("Codec Type: " + SIPProvider.codecType + " length: " + length);
        // The copy is skipped when the slice would overrun either array, leaving the previous
        // contents in frameBuffer.
        if (length <= this.frameBuffer.length && ((length + offset) <= payload.length)) {
            System.arraycopy(payload, offset, this.frameBuffer, 0, length);
        }

        // While the ringtone plays, frames are dropped after the copy and decodeCount is not
        // reset.
        if (DefaultRingtone.active) {
            return;
        }

        try {
            int decodedLength;
            boolean playFrameFlag = false;
            if (SIPProvider.codecType == 120) {
                RtpSession.addSixDataReceived();

                // try opus decoding
                decodedLength = opusCodec.decode(payload, offset, length, pcmBuffer);

                // A failed or empty OPUS decode is only replaced by buffered frames while the call
                // is in 183 progress; otherwise nothing is played for it.
                if (decodedLength <= 0) {
                    // checking for initial packets having no opus data
                    if (SIPProvider.callState == CallState._183_PROGRESS)
                        playFrameFlag = true; // playing buffered audio 10 frames
                }
            } else {
                RtpSession.increaseDataReceived();
                // Codecs 18, 8 and 0 choose the decoder directly; any other code falls back to
                // choosing by frame length.
                if (SIPProvider.codecType == 18) {
                    this.audioCodec.decode(payload, offset, length, pcmBuffer, decodeCount);
                } else if (SIPProvider.codecType == 8) {
                    secondaryCodec.decode(payload, offset, length, pcmBuffer);
                } else if (SIPProvider.codecType == 0) {
                    pcmCodec.decode(payload, offset, length, pcmBuffer);
                } else {
                    // lengths should be either 10(g .729) or 80(g .711a/u)
                    if (length == 10) {
                        this.audioCodec.decode(payload, offset, length, pcmBuffer, decodeCount);
                    } else {
                        if (SIPProvider.codecType == 9818) {
                            secondaryCodec.decode(payload, offset, length, pcmBuffer);
                        } else if (SIPProvider.codecType == 9018) {
                            pcmCodec.decode(payload, offset, length, pcmBuffer);
                        }
                    }
                }
                decodeCount++;
                // Every non-OPUS path counts as 80 decoded samples, whatever the input length.
                decodedLength = 80;
            }

            // Only the first matching branch applies: a fixed 0.5, then a configured gain above 1,
            // then 1.5 when byteArray is null or empty; otherwise samples are left as they are.
            if (useFixedGain) {
                applyGain(pcmBuffer, decodedLength, 0.5);
            } else if (provider.getConfig().orgVoiceGain > 1) {
                applyGain(pcmBuffer, decodedLength, provider.getConfig().orgVoiceGain);
            } else if (provider.byteArray == null || provider.byteArray.isEmpty()) {
                applyGain(pcmBuffer, decodedLength, 1.5);
            }

            // play decoded frame with audio track
            if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                    && !SIPProvider.playbackPaused) {

                // Replaces the failed OPUS frame with framesPerPacket frames from the buffered
                // cursor.
                if (playFrameFlag && (SIPProvider.codecType == 120)) {
                    for (int j = 0; j < this.framesPerPacket; j++) {
                        playBufferedFrame();
                    }
                }
                else {
                    Timber.i("Playing data- Length: " + decodedLength);

                    this.audioTrack.write(pcmBuffer, 0, decodedLength);
                    if (WebRTCEchoCanceller.enabled) {
                        // The canceller takes 80-sample units, so 160 decoded samples count as 2.
                        echoCanceller.feedPlayerDataPJ(pcmBuffer, decodedLength / 80);
                    }
                }
            }

            if (SIPProvider.saveReceivedAudio) {
                int i = 0;
                // Only whole 80-sample blocks are saved; with 200 decoded samples, blocks at 0 and
                // 80 are kept and the last 40 samples are dropped.
                for (; i <= decodedLength - 80; i += 80) {
                    short[] data = new short[80];
                    System.arraycopy(pcmBuffer, i, data, 0, 80);
                    pcmHistory.add(data);
                }
            }

            // Pause and resume are re-checked after every frame, so a change to playbackPaused
            // takes effect on the next frame.
            if (SIPProvider.playbackPaused) {
                audioTrack.pause();
            } else {
                if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    this.audioTrack.play();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Because this reset follows the increment above, the decoder sees a decodeCount of 0 at
        // the start of every call.
        decodeCount = 0;
    }

    @Override
    public final void run() {
        RtpPacket receivedRtpPacket = null;
        running = true;
        // set thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (this.running) {

            receivedRtpPacket = null;
            try {
                // A null result or an exception both lead to the continue below, so the loop polls
                // again.
                receivedRtpPacket = packetQueue.dequeue();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (receivedRtpPacket == null) {
                continue; // if there is no RTP packet in this time period, the
                // loop continues.
            }
            final int rtpHead = receivedRtpPacket.headerLength;
            // The payload position starts at csrcCount and is always added to headerLength when
            // slicing.
            int offset = receivedRtpPacket.csrcCount;
            final int limit = receivedRtpPacket.payloadLength;

            // While byteArray is set, packets are dropped until the call reaches 200 OK.
            if (provider.byteArray != null
                    && SIPProvider.callState != CallState._200_OK) {
                continue;
            }

            if (SIPProvider.codecType != 120) {
                SIPProvider.receivedBytes = (limit - offset) + SIPProvider.receivedBytes;

                // there may be many frames inside one RTP packet. Need to iterate.
                while (SIPProvider.codecType != 120
                        && (offset + 79 < limit)
                        && (SIPProvider.codecType != 18)) { // iterating a rtp packet
                    // Example with a limit of 170 and an offset of 0: 80-byte frames are taken at
                    // 0 and 80, then one 10-byte frame at 160, and no 2-byte frames remain.
                    processPacket(receivedRtpPacket.buffer, rtpHead + offset, 80);
                    offset += 80;
                }

                // G.729 (codec 18) payloads skip the 80-byte loop and are split only into 10-byte
                // frames.
                while ((offset + 9) < limit) {
                    processPacket(receivedRtpPacket.buffer, rtpHead + offset, 10);
                    offset += 10;
                }

                // Any remaining pairs of bytes are sent as 2-byte frames; a single trailing byte
                // is ignored.
                while ((offset + 1) < limit) {
                    processPacket(receivedRtpPacket.buffer, rtpHead + offset, 2);
                    offset += 2;
                }
            } else {
                // OPUS payloads are decoded as a single frame, and empty payloads are counted but
                // not processed.
                int opusFrameLen = limit - offset;

                try {
                    SIPProvider.receivedBytes = SIPProvider.receivedBytes + opusFrameLen;
                    if (opusFrameLen > 0) {
                        processPacket(receivedRtpPacket.buffer, rtpHead + offset, opusFrameLen);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Empties the jitter queue without stopping the thread or the track.
     */
    public final void resetQueue() {
        packetQueue.reset();
    }
}
