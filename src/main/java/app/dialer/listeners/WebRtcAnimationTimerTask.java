/*
 * Timer task that hides the call controls after a pause in interaction while video is on. Each run
 * posts to the call screen's handler, which checks that video preview is enabled and that
 * delayMillis have passed since lastInteractionTime before starting the hide animations on both
 * control bars.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import java.util.TimerTask;

public final class WebRtcAnimationTimerTask
        extends TimerTask {

    public final CallFrameGUIActivityAppRTC callFrame;
    public final long delayMillis;

    public WebRtcAnimationTimerTask(CallFrameGUIActivityAppRTC callFrame) {
        super();
        this.callFrame = callFrame;
        // This is fixed at 5000 ms. For example, with the last touch at 12,000 ms and the check at
        // 16,500 ms, only 4,500 ms have passed, so the controls stay.
        this.delayMillis = 5000;
    }

    public final void run() {
        // Posting to the handler moves the view work off the Timer thread onto the handler's
        // thread.
        callFrame.handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (callFrame.videoPreviewEnabled) {
                        // Hide the call controls once the screen has been idle long enough
                        if (System.currentTimeMillis() - callFrame.lastInteractionTime >= WebRtcAnimationTimerTask.this.delayMillis) {
                            callFrame.topControls.startAnimation(callFrame.topControlsHideAnimation);
                            callFrame.bottomControls.startAnimation(callFrame.bottomControlsHideAnimation);
                        }
                    }
                } catch (Exception e) {
                    // Any exception is printed and swallowed, so one failed check does not break
                    // later runs.
                    e.printStackTrace();
                }
            }
        });
    }
}
