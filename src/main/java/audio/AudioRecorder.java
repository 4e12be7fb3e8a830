package audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import androidx.core.content.ContextCompat;
import timber.log.Timber;

/**
 * Handles audio recording and Acoustic Echo Cancellation (AEC).
 *
 * This class is responsible for initializing the audio recorder,
 * applying echo cancellation, and processing captured audio samples.
 */
public final class AudioRecorder {

    public static AudioRecorder instance;

    public AudioRecord recorder;
    public AcousticEchoCanceler echoCanceler;
    public NoiseSuppressor noiseSuppressor;
    public WebRTCEchoCanceller webRtcEchoCanceller;
    public SIPProvider provider;
    public AudioManager audioManager;


    /**
     * Creates a recorder bound to the given provider.
     *
     * @param provider The SIPProvider instance.
     */
    public AudioRecorder(SIPProvider provider) {
        this.provider = provider;
        this.audioManager = (AudioManager) provider.dialerService.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns the shared AudioRecorder instance, creating it on first use.
     *
     * @param provider The SIPProvider instance.
     * @return The singleton AudioRecorder instance.
     */
    public static AudioRecorder getInstance(SIPProvider provider) {
        // Only the first caller's provider is kept, and later arguments are ignored.
        if (instance == null) {
            synchronized (AudioRecorder.class) {
                if (instance == null) {
                    instance = new AudioRecorder(provider);
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the AudioRecord instance and applies Acoustic Echo Cancellation (AEC).
     *
     * This method:
     *  - Checks and creates an AudioRecord instance.
     *  - Initializes AcousticEchoCanceler for AEC.
     *  - Ensures AEC & NoiseSuppressor is applied properly.
     *  - Starts recording.
     */
    public final void initRecorder()   {
            try {
                webRtcEchoCanceller = WebRTCEchoCanceller.getInstance(audioManager);
                if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    synchronized (AudioRecorder.class) {
                        if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                            // The floor of 1600 bytes is 800 samples, which is 100 ms at 8 kHz
                            // 16-bit mono.
                            int minBufferSize = 2 * AudioRecord.getMinBufferSize(8000,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            if (minBufferSize < 1600) {
                                minBufferSize = 1600;
                            }

                            int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            // Without the permission this returns before creating anything. The
                            // recorder stays as it was and startRecording is not reached.
                            if (ContextCompat.checkSelfPermission(provider.dialerService, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                                return;
                            } else {

                                if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                                    if (recorder != null) {
                                        recorder.release();
                                    }
                                    recorder = new AudioRecord(audioSource,
                                            8000, AudioFormat.CHANNEL_IN_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                                }

                                // If the first attempt did not initialize, it is retried once with
                                // double the buffer.
                                if (recorder == null
                                        || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                                    if (recorder != null) {
                                        recorder.release();
                                    }
                                    recorder =
                                            new AudioRecord(audioSource, 8000,
                                                    AudioFormat.CHANNEL_IN_MONO,
                                                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
                                }

                                int audioSessionId = 0;
                                audioSessionId = recorder.getAudioSessionId();

                                // Effects are bound to this recorder's session, so a recreated
                                // recorder needs new ones.
                                if (AcousticEchoCanceler.isAvailable()) {
                                    echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                                    if (echoCanceler != null && !echoCanceler.getEnabled()) {
                                        echoCanceler.setEnabled(true);
                                    }
                                }

                                if(NoiseSuppressor.isAvailable()) {
                                    noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                                    if (noiseSuppressor != null && !noiseSuppressor.getEnabled()) {
                                        noiseSuppressor.setEnabled(true);
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs on every call, including when the recorder already existed.
                recorder.startRecording();
        }
        catch (Exception e) {
            // Failures are logged and not rethrown, so callers must check the recorder state
            // themselves.
            Timber.e(e);
        }
    }

    /**
     * Reads recorded audio samples from the microphone.
     *
     * If the recorder is not initialized, it will initialize it before recording.
     * Also applies Acoustic Echo Cancellation (AEC) if the speaker is on.
     *
     * @param recordedData The buffer to store recorded audio samples.
     * @param offset Offset in the buffer.
     * @param sampleCount Number of samples to read.
     * @return Number of samples read.
     */
    public final synchronized int readSamples(short[] recordedData, int offset, int sampleCount) {

        // A missing or uninitialized recorder is created lazily on first read.
        if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Timber.e("recorder in not initialized!! initializing...");
            initRecorder();
        }
        if (recorder == null) {
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        int readCount = recorder.read(recordedData, offset, sampleCount);

        // cancel echo while on speaker
        if (audioManager.isSpeakerphoneOn()) {
            // Processes sampleCount/80 blocks, and only on speakerphone. 160 samples give 2
            // blocks, and 100 give 1, leaving the last 20 untouched.
            webRtcEchoCanceller.cancelEchoDataPJ(recordedData, sampleCount/80);
        }


        // May be fewer than requested, or a negative AudioRecord error code.
        return readCount;
    }

    /**
     * Stops and releases the AudioRecord instance and AEC.
     *
     * Call this method when recording is no longer needed
     * to free up system resources.
     */
    public final void releaseRecorder() {
        try {
            if (recorder != null) {
                // Stop comes before release. Nulling the field makes the next readSamples rebuild
                // the recorder.
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.stop();
                }
                recorder.release();
                recorder = null;
            }
            if(echoCanceler != null) {
                echoCanceler.release();
                echoCanceler = null;
            }
            if(noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }

        } catch (Exception e) {
            // An exception here skips the remaining releases in this block.
            Timber.e(e);
        }
    }

}
