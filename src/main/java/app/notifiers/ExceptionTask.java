package app.notifiers;

import api.ResponseListener;

/** The request could not be made or read: the listener hears of the failure on the main thread. */
public final class ExceptionTask implements Runnable {
    public final ResponseListener listener;
    public final Exception error;

    public ExceptionTask(ResponseListener listener, Exception error, int kind) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        listener.onFailure(error.getMessage());
        listener.onComplete();
    }
}
