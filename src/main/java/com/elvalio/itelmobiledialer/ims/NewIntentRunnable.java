/*
 * Posted by MessageActivity.onNewIntent; when AsyncLoader.result is still null it starts an
 * AsyncLoaderTask with a NewIntentCallback on a new thread, and otherwise does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.util.AsyncLoader;
import com.elvalio.itelmobiledialer.util.AsyncLoaderTask;

public final class NewIntentRunnable
        implements Runnable
{
    public NewIntentRunnable() {}
    
    @Override
    public final void run()
    {
        NewIntentCallback callback = new NewIntentCallback();
        AsyncLoaderTask task;
        Thread thread;
        if (AsyncLoader.result == null)
        {
            task = new AsyncLoaderTask(callback);
            thread = new Thread(task);
            thread.start();
        }
    }
    
}
