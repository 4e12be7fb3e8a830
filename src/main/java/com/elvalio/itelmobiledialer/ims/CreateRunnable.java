/*
 * Posted by MessageActivity.onCreate; when AsyncLoader.result is still null it starts an
 * AsyncLoaderTask with a CreateCallback on a new thread, and otherwise does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.util.AsyncLoader;
import com.elvalio.itelmobiledialer.util.AsyncLoaderTask;

public final class CreateRunnable implements Runnable
{
    public CreateRunnable() {}

    @Override
    public final void run()
    {
        CreateCallback callback = new CreateCallback();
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
