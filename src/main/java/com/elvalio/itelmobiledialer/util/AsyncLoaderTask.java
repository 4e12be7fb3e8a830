package com.elvalio.itelmobiledialer.util;

import messaging.MessageDatabase;

/** Opens the chat database for AsyncLoader, then tells the callback. */
public final class AsyncLoaderTask implements Runnable {
    private final AsyncLoader.Callback callback;

    public AsyncLoaderTask(AsyncLoader.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AsyncLoader.result = MessageDatabase.getInstance(AppConfig.getInstance().context);
        callback.onComplete();
    }
}
