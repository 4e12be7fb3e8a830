package tasks;

import app.tasks.TaskExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the shared executors used to run {@link Task}s.
 */
public final class TaskRunner {

   /**
    * Process-wide holder. Tasks.callAsync submits to this instance's executor.
    */
   public static final TaskRunner instance = new TaskRunner();
    

  /**
   * A simple convenience class that synchronously executes on the calling thread.
   */
  public static final class DirectExecutor implements Executor {
    @Override
    public final void execute(Runnable command) {
      command.run();
    }
  }

  /**
   * Thread pool on which submitted tasks are run.
   */
  public final ThreadPoolExecutor executor;

  /**
   * A convenience instance that directly executes on the calling thread.
   */
  public final DirectExecutor directExecutor;

  /**
   * An {@link Executor} that will execute on the main thread.
   */
  public final TaskExecutors.MainThreadExecutor callbackExecutor;

  public TaskRunner() {

    // With an unbounded LinkedBlockingQueue, extra work waits in the queue instead of starting
    // threads beyond CORE_POOL_SIZE.
    executor = new ThreadPoolExecutor(TaskExecutors.CORE_POOL_SIZE, TaskExecutors.MAX_POOL_SIZE, 1,
        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // Idle threads, core ones included, exit after one second, so an idle pool holds no threads.
    executor.allowCoreThreadTimeOut(true);

    directExecutor = new DirectExecutor();

    // Listeners given this executor run on the main thread, through the shared TaskExecutors
    // instance.
    callbackExecutor = TaskExecutors.INSTANCE.mainThreadExecutor;
  }
}
