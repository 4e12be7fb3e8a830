/*
 * Runnable that reports a stored exception to an upload listener by wrapping the exception's
 * message in a FileApiError when run.
 */
package app.fileupload;

import com.elvalio.api.fileApi.FileApiError;

import app.transfer.FileTransfer;

public final class ErrorRunnable implements Runnable {

    public final FileTransfer.UploadListener listener;
    public final Exception error;

    public ErrorRunnable(FileTransfer.UploadListener listener, Exception error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        // Only the message text crosses over, not the exception's type or stack trace.
        listener.onError(new FileApiError(error.getMessage()));
    }
}
