package com.elvalio.itelmobiledialer.util;

/** What the chat screen preloads once, off the main thread: the per-user chat database. */
public final class AsyncLoader {
    public interface Callback {
        void onComplete();
    }

    /** The opened database; null until the first load ends. */
    public static volatile Object result;
}
