/*
 * Runnable that reports an exception to a ResponseListener, calling onError with its message and
 * then onComplete.
 */
package app.fileupload;

import api.ResponseListener;

public final class ErrorNotifyTask implements Runnable {
    public final ResponseListener callback;
    public final Exception error;
    public final String message;

    public ErrorNotifyTask(ResponseListener responseListener, Exception exc, String message) {
        this.callback = responseListener;
        this.error = exc;
        this.message = message;
    }

    @Override
    public final void run() {
        // onError receives null when the exception carries no message.
        this.callback.onError(this.error.getMessage());
        this.callback.onComplete();
    }
}
