/*
 * Hands a stored exception to an upload listener as a FileApiError built from the exception's
 * message. HandlerUploadCallback posts it to the shared upload handler.
 */
package app.fileupload;

import com.elvalio.api.fileApi.FileApiError;

import app.transfer.FileTransfer;

public final class ErrorResponseRunnable implements Runnable {

    public final FileTransfer.UploadListener listener;
    public final Exception error;

    public ErrorResponseRunnable(FileTransfer.UploadListener listener, Exception error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        // Only the message is passed on, so the exception's type and stack trace do not reach the
        // listener.
        listener.onError(new FileApiError(error.getMessage()));
    }
}
