/*
 * Wraps MediaRecorder for one voice message at a time; a null recorder field means idle. start()
 * records AAC audio in an MPEG-4 file and starts a ticker that reports the elapsed time as mm:ss.
 * stop() and cancel() both go through release(), which stops the ticker, shows 00:00 and frees the
 * recorder. Only stop() hands the path to the callback, and only when something was recorded;
 * cancel() deletes the file instead.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Locale;

import timber.log.Timber;

/**
 * Records a voice message to a file in the app's files; the callback gets the time once a second
 * and the file when the recording stops (not when it is cancelled or empty).
 */
public final class AudioRecorder {
    public interface RecorderCallback {
        void onRecordingTimeChanged(String time);

        void onFileSelected(String path);
    }

    private final Activity activity;
    private final RecorderCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Whole seconds are split into minutes and seconds, e.g. 75 s shows 01:15, and minutes
            // are not capped, so 3700 s shows 61:40.
            long s = (System.currentTimeMillis() - startTime) / 1000;
            callback.onRecordingTimeChanged(String.format(Locale.ENGLISH, "%02d:%02d", s / 60, s % 60));
            handler.postDelayed(this, 1000L);
        }
    };

    public AudioRecorder(Activity activity, RecorderCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void start() {
        // A second start while recording is ignored, so only one file is written at a time.
        if (recorder != null) return;
        try {
            // The start time in milliseconds in the name gives each recording its own file.
            file = new File(activity.getExternalFilesDir(null), "voice_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The clock starts after recording has begun, and the first tick runs at once and
            // shows 00:00.
            startTime = System.currentTimeMillis();
            handler.post(ticker);
        } catch (Exception e) {
            Timber.e(e, "recording failed");
            // A failure at any setup step stops the ticker and frees the recorder through
            // release().
            release();
        }
    }

    public void stop() {
        if (recorder == null) return;
        if (release()) callback.onFileSelected(file.getAbsolutePath());
    }

    public void cancel() {
        if (recorder == null) return;
        release();
        // The file is deleted only after the recorder has been stopped and freed, whether or not
        // anything was recorded.
        file.delete();
    }

    /** False when nothing was recorded (MediaRecorder.stop throws then). */
    private boolean release() {
        // The ticker is removed first so that no pending tick can overwrite the 00:00 shown next.
        handler.removeCallbacks(ticker);
        callback.onRecordingTimeChanged("00:00");
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (Exception e) {
            recorded = false;
        }
        recorder.release();
        recorder = null;
        return recorded;
    }
}
