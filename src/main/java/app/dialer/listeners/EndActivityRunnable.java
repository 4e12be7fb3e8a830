/*
 * Ends the call screen: removes the activity's pending runnable from its handler, then posts the
 * activity's FinishRunnable; exceptions are printed.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

import timber.log.Timber;

public final class EndActivityRunnable implements Runnable {
    public final CallFrameGUIActivity activity;

    public EndActivityRunnable(CallFrameGUIActivity callFrameGUIActivity) {
        this.activity = callFrameGUIActivity;
    }

    @Override
    public final void run() {
        try {
            Timber.i("CallFrameGUIActivity endActivity");
            this.activity.handler.removeCallbacks(this.activity.pendingRunnable);
            this.activity.handler.post(this.activity.new FinishRunnable());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
