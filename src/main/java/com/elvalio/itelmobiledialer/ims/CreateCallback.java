/*
 * Callback handed to the loader task started from CreateRunnable; its onComplete does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.util.AsyncLoader;

public final class CreateCallback implements AsyncLoader.Callback
{
    public CreateCallback()
    {
    }

    @Override
    public final void onComplete()
    {
    }
}
