package app.fileupload;

import timber.log.Timber;

import app.listener.UploadTask;

public final class ProgressRunnable implements Runnable {

    public final int progress;
    public final UploadTask listener;

    @Override
    public void run() {
        // Progress is only written to the log; the listener is kept but not called.
        Timber.i("Progress = " + progress);
    }

    public ProgressRunnable(UploadTask listener,int progress) {
        this.listener = listener;
        this.progress = progress;
    }
}
