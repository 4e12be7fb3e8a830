/*
 * Holds one task's outcome (completion flag, result, exception) and its pending completion
 * callbacks, all guarded by a single lock object. The add*Listener methods wrap a callback in an
 * executing listener and pass it to enqueueListener, which queues it while the task is incomplete
 * and otherwise calls it at once. notifyListeners then calls each queued listener and discards the
 * list. completed must be true before notifyListeners runs, because afterward the list is null and
 * later registrations depend on taking the immediate path.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import tasks.CompletionListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;
import tasks.TaskRunner;

public final class TaskImpl<TResult> extends Task<TResult> {
    public final Object lock = new Object();
    public ArrayList<CompletionListener<TResult>> listeners = new ArrayList<CompletionListener<TResult>>();
    public boolean completed;
    public TResult result;
    public Exception exception;

    @Override
    public final Task<TResult> addOnFailureListener(OnFailureListener onFailureListener) {
        // The one-argument overloads deliver callbacks on TaskRunner's callbackExecutor.
        return this.addOnFailureListener(TaskRunner.instance.callbackExecutor, onFailureListener);
    }

    @Override
    public final Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> tResultOnSuccessListener) {
        return this.addOnSuccessListener(TaskRunner.instance.callbackExecutor, tResultOnSuccessListener);
    }

    @Override
    public final Task<TResult> addOnFailureListener(Executor executor, OnFailureListener onFailureListener) {
        return this.enqueueListener(new ExecutingFailureListener<TResult>(executor, onFailureListener));
    }

    @Override
    public final Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<TResult> tResultOnSuccessListener) {
        return this.enqueueListener(new ExecutingSuccessListener<TResult>(executor, tResultOnSuccessListener));
    }

    @Override
    public final Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    @Override
    public final TResult getResult() {
        synchronized (this.lock) {
            // A stored exception wins: it is wrapped in a RuntimeException instead of result being
            // returned.
            if (this.exception != null) {
                throw new RuntimeException(this.exception);
            } else {
                return this.result;
            }
        }
    }

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.completed;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            return this.completed && this.exception == null;
        }
    }

    public final Task<TResult> enqueueListener(CompletionListener<TResult> listener) {
        boolean isCompleted;
        synchronized (this.lock) {
            // isComplete re-enters the same lock, which Java monitors allow for the thread already
            // holding it.
            isCompleted = this.isComplete();
            if (!isCompleted) this.listeners.add(listener);
        }
        // The callback for an already-complete task is made outside the lock.
        if (isCompleted) {
            listener.onComplete(this);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public final void notifyListeners() {
        synchronized (this.lock) {
            for (CompletionListener<TResult> listener : listeners) {
                try {
                    listener.onComplete(this);
                } catch (RuntimeException e) {
                    // A listener that throws stops the loop, so later listeners are skipped and
                    // the list is not cleared.
                    throw e;
                } catch (Exception e2) {
                    throw new RuntimeException(e2);
                }
            }

            this.listeners = null;
        }
    }
}
