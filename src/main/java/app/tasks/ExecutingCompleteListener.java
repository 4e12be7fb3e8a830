/*
 * Adapts an OnCompleteListener to a CompletionListener by forwarding every completion, successful
 * or not, to the listener on the supplied executor.
 */
package app.tasks;

import java.util.concurrent.Executor;

import tasks.CompletionListener;
import tasks.OnCompleteListener;
import tasks.Task;

public final class ExecutingCompleteListener<TResult> implements CompletionListener<TResult> {

    public OnCompleteListener<TResult> listener;
    public Executor executor;
    public final Object lock = new Object();

    public ExecutingCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        this.listener = listener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        // The callback runs wherever the executor schedules it, not on the thread that completed
        // the task.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // The listener field is public and mutable; reading it under lock with a null
                // check turns a cleared listener into a no-op.
                synchronized (lock) {
                    if (listener != null) {
                        listener.onComplete(task);
                    }
                }
            }
        });
    }
}
