package tasks;

import java.util.concurrent.Executor;

/**
 * Represents an asynchronous operation.
 */
public abstract class Task<TResult> {
  /**
   * Returns whether this {@code Task} has completed.
   */
  public abstract boolean isComplete();

  /**
   * Returns whether this {@code Task} completed successfully.
   */
  public abstract boolean isSuccessful();

  /**
   * Returns the result of the operation.
   */
  public abstract TResult getResult();

  /**
   * Returns the {@link Exception} that caused the {@code Task} to fail.
   */
  public abstract Exception getException();

  /**
   * Adds a listener that will be called when the {@link Task} completes successfully.
   *
   * @see #addOnSuccessListener(Executor, OnSuccessListener) to specify the execution context.
   */
  public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener);

  /**
   * Adds a listener that will be called when the {@link Task} completes successfully in the
   * specified {@link Executor}.
   */
  public abstract Task<TResult> addOnSuccessListener(Executor executor,
                                                     OnSuccessListener<TResult> listener);

  /**
   * Adds a listener that will be called when the {@link Task} fails.
   *
   * @see #addOnFailureListener(Executor, OnFailureListener) to specify the execution context.
   */
  public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

  /**
   * Adds a listener that will be called when the {@link Task} fails in the specified
   * {@link Executor}.
   */
  public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);
}
