/*
 * Callback handed the Task itself once it has completed, typed by its result.
 */
package tasks;

public interface CompletionListener<TResult> {
    void onComplete(Task<TResult> task);
}
