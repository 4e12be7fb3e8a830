package app.callbacks;

import com.elvalio.api.fileApi.FileApiError;

import app.fileapi.DownloadListener;

/** Tells a download's listener on the main thread that it failed. */
public final class DownloadErrorTask implements Runnable {
    public final DownloadListener listener;
    public final Exception error;

    public DownloadErrorTask(DownloadListener listener, Exception error, int kind) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        listener.onError(new FileApiError(error.getMessage()));
    }
}
