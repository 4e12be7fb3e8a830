/*
 * Carries one upload progress value together with its listener. When run on the handler's thread,
 * it logs the value through Timber.
 */
package app.fileupload;

import app.transfer.FileTransfer;
import timber.log.Timber;


public final class ProgressRunnable implements Runnable {

    public final int progress;
    public final FileTransfer.UploadListener listener;

    @Override
    public void run() {
        Timber.i("Progress = " + progress);
    }

    public ProgressRunnable(FileTransfer.UploadListener listener,int progress) {
        this.listener = listener;
        this.progress = progress;
    }
}
