package app.notifiers;

import api.ResponseListener;

/** A reply without any status key: the listener gets the reply as its error, on the main thread. */
public final class MissingStatusTask implements Runnable {
    public final ResponseListener listener;
    public final String response;

    public MissingStatusTask(ResponseListener listener, String response, int kind) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        listener.onError(response);
        listener.onComplete();
    }
}
