package app.common;

import api.ResponseListener;

/** Posted on the main thread when a request has been retried five times with a fresh nonce. */
public final class RetryLimitTask implements Runnable {
    public final ResponseListener listener;

    public RetryLimitTask(ResponseListener listener, int kind) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onError("Request failed after 5 tries");
        listener.onComplete();
    }
}
