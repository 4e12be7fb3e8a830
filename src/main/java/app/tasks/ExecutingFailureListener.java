/*
 * Adapts an OnFailureListener to a CompletionListener: on an unsuccessful completion it posts a
 * run to the executor that passes the task's exception to the listener.
 */
package app.tasks;

import java.util.concurrent.Executor;

import tasks.CompletionListener;
import tasks.OnFailureListener;
import tasks.Task;

public final class ExecutingFailureListener<TResult> implements CompletionListener<TResult> {
    public OnFailureListener listener;
    public Executor executor;
    public final Object lock = new Object();

    public ExecutingFailureListener(Executor executor, OnFailureListener listener) {
        this.listener = listener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        // Successful completions are dropped without touching the executor.
        if (!task.isSuccessful()) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The listener field is public and mutable; the lock and null check turn a
                    // cleared listener into a no-op.
                    synchronized (lock) {
                        if (listener != null) {
                            listener.onFailure(task.getException());
                        }
                    }
                }
            });
        }
    }
}
