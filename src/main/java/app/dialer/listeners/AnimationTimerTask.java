/*
 * Timer task that, on the activity's handler thread, fades the local overlay in and the remote
 * overlay out. It does so only when the SIP registration flag is set and the screen has had no
 * touch for the delay. Exceptions are printed, not rethrown.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.TimerTask;

public final class AnimationTimerTask extends TimerTask {
    public final CallFrameGUIActivity activity;
    /**
     * Idle time in milliseconds: a last touch 4999 ms ago skips the animation, one 5000 ms ago
     * runs it.
     */
    public final long delay = 5000;

    public AnimationTimerTask(CallFrameGUIActivity callFrameGUIActivity) {
        this.activity = callFrameGUIActivity;
    }

    @Override
    public final void run() {
        // The timer runs on its own thread, so the view work is posted to the activity's handler.
        this.activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Animate the overlays once no touch happened for the delay
                    if (SIPProvider.registered && System.currentTimeMillis() - AnimationTimerTask.this.activity.lastTouchTime >= AnimationTimerTask.this.delay) {
                        AnimationTimerTask.this.activity.localOverlay.startAnimation(AnimationTimerTask.this.activity.fadeInAnim);
                        AnimationTimerTask.this.activity.remoteOverlay.startAnimation(AnimationTimerTask.this.activity.fadeOutAnim);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
