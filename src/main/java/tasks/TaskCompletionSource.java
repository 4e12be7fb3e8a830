package tasks;

import app.tasks.TaskImpl;

/**
 * {@code TaskCompletionSource} represents the producer side of a {@link Task}. The underlying
 * {@link Task} is completed by the first completion call; later calls are ignored.
 */
public final class TaskCompletionSource<TResult> {

  /**
   * Consumers see this as the Task. Its completion fields are written only while holding
   * state.lock.
   */
  public final TaskImpl<TResult> state;

  /** Creates a TaskCompletionSource with an underlying unfinished Task. */
  public TaskCompletionSource() {
    state = new TaskImpl<>();
  }

  /** Completes the underlying {@link Task} with the specified result. */
  public final void setResult(TResult result) {
    TaskImpl<TResult> task = state;
    // Testing and setting complete under one lock lets the first completion win. A later setResult
    // or setException changes nothing.
    synchronized (task.lock) {
      if (!task.completed) {
        task.completed = true;
        task.result = result;
        // Waiters on the lock are woken first. Listeners then run while the lock is still held.
        task.lock.notifyAll();
        task.notifyListeners();
      }
    }
  }

  /** Completes the underlying {@link Task} with the specified error. */
  public final void setException(Exception exception) {
    TaskImpl<TResult> task = state;
    synchronized (task.lock) {
      if (!task.completed) {
        task.completed = true;
        task.exception = exception;
        task.lock.notifyAll();
        task.notifyListeners();
      }
    }
  }
}
