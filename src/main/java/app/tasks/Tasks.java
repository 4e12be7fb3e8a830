/*
 * Helpers around Task: await reads a task's current outcome, and submit runs a Callable on an
 * executor and returns the task of a TaskCompletionSource that the Callable's result or exception
 * settles. BlockingWaiter is a one-shot latch released by either a success or a failure callback.
 */
package app.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;
import tasks.TaskCompletionSource;

public final class Tasks {
    /**
     * Does not block: a task that is not yet successful, including one still running, leads to an
     * ExecutionException with the task's exception as its cause.
     */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        } else {
            throw new ExecutionException(task.getException());
        }
    }

    private static final class CallableRunner<TResult> implements Runnable {
        private final TaskCompletionSource<TResult> source;
        private final Callable<TResult> callable;

        CallableRunner(TaskCompletionSource<TResult> source, Callable<TResult> callable) {
            this.source = source;
            this.callable = callable;
        }

        @Override
        public final void run() {
            try {
                TResult result = this.callable.call();
                source.setResult(result);
            } catch (Exception e) {
                source.setException(e);
            }
        }
    }

    public static final class BlockingWaiter<TResult> implements OnFailureListener, OnSuccessListener<TResult> {
        public final CountDownLatch latch;

        public BlockingWaiter() {
            // The count is 1, so the first callback of either kind releases waiters.
            this.latch = new CountDownLatch(1);
        }

        @Override
        public final void onFailure(Exception exception) {
            this.latch.countDown();
        }

        @Override
        public final void onSuccess(TResult result) {
            this.latch.countDown();
        }
    }

    public final <TResult> Task<TResult> submit(Executor executor, Callable<TResult> task) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<TResult>();
        try {
            executor.execute(new CallableRunner<TResult>(source, task));
        } catch (Exception exception) {
            source.setException(exception);
        }

        return source.state;
    }
}
