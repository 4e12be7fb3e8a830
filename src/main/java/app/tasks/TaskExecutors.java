/*
 * Provides a shared singleton whose executor runs submitted work on the Android main thread, plus
 * pool-size constants derived from the processor count.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Defines common executors for processing tasks.
 */
public final class TaskExecutors {
    /**
     * With 4 processors, CORE_POOL_SIZE is 5 and MAX_POOL_SIZE is 9.
     */
    public static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;
    public static final int MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 1;
    public static final TaskExecutors INSTANCE = new TaskExecutors();

    public final MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();

    public static final class MainThreadExecutor implements Executor {
        @Override
        public final void execute(Runnable runnable) {
            // Posting to a Handler on the main Looper queues the runnable instead of running it
            // inline, even when called from the main thread.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
