/*
 * Adapts an OnSuccessListener to a CompletionListener: on a successful completion it posts a run
 * to the executor that hands the task's result to the listener.
 */
package app.tasks;

import java.util.concurrent.Executor;

import tasks.CompletionListener;
import tasks.OnSuccessListener;
import tasks.Task;

public final class ExecutingSuccessListener<TResult> implements CompletionListener<TResult> {
    public OnSuccessListener<TResult> listener;
    public Executor executor;
    public final Object lock = new Object();

    public ExecutingSuccessListener(Executor executor, OnSuccessListener<TResult> listener) {
        this.listener = listener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        // Failed completions are dropped, so for a TaskImpl the getResult call below is only
        // reached when no exception is stored and never takes its throwing path.
        if (task.isSuccessful()) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    synchronized (lock) {
                        if (listener != null) {
                            listener.onSuccess(task.getResult());
                        }
                    }
                }
            });
        }
    }
}
