package tasks;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provides utility methods for working with {@link Task} objects.
 */
public final class Tasks {
    /**
     * Blocks until the {@link Task} is finished and immediately
     * {@link Task#getResult()}.
     *
     * @return the result
     * @throws ExecutionException   if the {@link Task} wasn't successful
     * @throws InterruptedException if the sync thread is interrupted before the
     *                              {@link Task} finishes.
     * @throws IllegalStateException if called on the UI thread.
     */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        // Blocking the main looper's thread would stall the UI, so this is refused before any
        // waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("await must not be called on the UI thread");
        }
        // Already done: read the outcome without registering listeners.
        if (task.isComplete()) {
            return app.tasks.Tasks.await(task);
        }
        // The same listener is registered for success and failure, so either outcome can end the
        // wait.
        app.tasks.Tasks.BlockingWaiter listener = new app.tasks.Tasks.BlockingWaiter<>();
        task.addOnSuccessListener(listener);
        task.addOnFailureListener(listener);
        // No time limit. An interrupt surfaces as InterruptedException.
        listener.latch.await();
        return app.tasks.Tasks.await(task);
    }
    
    /**
     * Waits up to five seconds for the {@link Task} to finish and immediately
     * {@link Task#getResult()}.
     *
     * @return the result
     * @throws ExecutionException   if the {@link Task} wasn't successful
     * @throws InterruptedException if the sync thread is interrupted before the
     *                              {@link Task} finishes.
     * @throws IllegalStateException if called on the UI thread.
     * @throws TimeoutException     if timed out before the {@link Task} finished
     */
    public static <T> T awaitWithTimeout(Task<T> task)
            throws ExecutionException, InterruptedException, TimeoutException {
        // The wait below is 5000 of this unit, i.e. five seconds.
        TimeUnit unit = TimeUnit.MILLISECONDS;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("await must not be called on the UI thread");
        }
        // A completed task skips listener registration and is read at once.
        if (!task.isComplete()) {
            app.tasks.Tasks.BlockingWaiter listener = new app.tasks.Tasks.BlockingWaiter<>();
            task.addOnSuccessListener(listener);
            task.addOnFailureListener(listener);
            // false means five seconds passed with the latch still closed.
            if (!listener.latch.await(5000L, unit)) {
                throw new TimeoutException("Timed out waiting for Task");
            }
        }
        return app.tasks.Tasks.await(task);
    }

    /**
     * Submit any {@link Callable} to be executed on a thread pool.
     */
    public static <TResult> Task<TResult> callAsync(Callable<TResult> callable) {
        ThreadPoolExecutor executor = TaskRunner.instance.executor;
        // Runs on TaskRunner.instance's pool, never on the calling thread.
        return helper.submit(executor, callable);
    }

    /**
     * Shared static. Replacing it changes how every later callAsync submits.
     */
    public static app.tasks.Tasks helper = new app.tasks.Tasks();

}
