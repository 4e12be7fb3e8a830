/*
 * Runnable that schedules the call screen to close. It cancels the screen's pending runnable on
 * its handler, then posts an EndActivityRunnable to run 500 ms later.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import timber.log.Timber;

public final class EndActivityTask
        implements Runnable {
    public final CallFrameGUIActivityAppRTC callFrame;

    public EndActivityTask(CallFrameGUIActivityAppRTC callFrame) {
        this.callFrame = callFrame;
    }

    @Override
    public final void run() {
        try {
            Timber.i("CallFrameGUIActivityAppRTC endActivity");

            // Removing pendingRunnable first stops it from running after the close has been
            // scheduled.
            callFrame.handler.removeCallbacks(callFrame.pendingRunnable);
            callFrame.handler.postDelayed(callFrame.new EndActivityRunnable(), 500);

        } catch (Exception e) {
            // Any exception is printed and swallowed, so the calling thread carries on.
            e.printStackTrace();
        }
    }
}
