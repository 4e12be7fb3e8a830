package app.notifiers;

import api.ResponseListener;

/** A reply whose status is an error code, or that has no status: the listener gets the reply as its error, on the main thread. */
public final class ErrorStatusTask implements Runnable {
    public final ResponseListener listener;
    public final String response;

    public ErrorStatusTask(ResponseListener listener, String response, int kind) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        listener.onError(response);
        listener.onComplete();
    }
}
