/*
 * Timer task that, each time it fires, starts the activity's stored animations on the primary and
 * secondary control views.
 */
package app.video.call;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.util.TimerTask;

public final class AnimateControlsTask extends TimerTask {
    public final VideoCallFrameActivity activity;

    public AnimateControlsTask(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A TimerTask runs on the timer's own thread, so starting the view animations is handed to
        // the UI thread, where views must be touched.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AnimateControlsTask.this.activity.primaryControls.startAnimation(AnimateControlsTask.this.activity.primaryControlsAnimation);
                AnimateControlsTask.this.activity.secondaryControls.startAnimation(AnimateControlsTask.this.activity.secondaryControlsAnimation);
            }
        });
    }
}
