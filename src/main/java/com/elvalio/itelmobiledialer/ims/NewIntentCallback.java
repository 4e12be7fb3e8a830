/*
 * Callback handed to the loader task started from NewIntentRunnable; its onComplete does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.util.AsyncLoader;

public final class NewIntentCallback
        implements AsyncLoader.Callback
{
    public NewIntentCallback() {}
    
    @Override
    public final void onComplete()
    {
    }
}
