/*
 * Timer task that, when it fires, posts a check to the activity's handler and starts the control
 * animations only if the user has been idle for at least the threshold.
 */
package app.video.call;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.util.TimerTask;

public final class IdleControlsTask extends TimerTask {
    public final VideoCallFrameActivity activity;
    /**
     * Five seconds, compared against the activity's last interaction time in milliseconds.
     */
    public final long idleThresholdMillis = 5000L;

    public IdleControlsTask(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The time is read when the posted runnable runs on the handler's thread, not when the
        // timer fired.
        this.activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Example: a last interaction at 10000 ms and a check at 14000 ms give 4000, below
                // 5000, so nothing happens; a check at 15000 ms gives exactly 5000 and animates.
                long currentTime = System.currentTimeMillis();
                // Animate the controls only when nothing happened within the threshold
                if (currentTime - IdleControlsTask.this.activity.lastInteractionTime >= IdleControlsTask.this.idleThresholdMillis) {
                    IdleControlsTask.this.activity.primaryControls.startAnimation(IdleControlsTask.this.activity.primaryControlsAnimation);
                    IdleControlsTask.this.activity.secondaryControls.startAnimation(IdleControlsTask.this.activity.secondaryControlsAnimation);
                }
            }
        });
    }
}
