/*
 * Animation listener that, once an animation finishes, has the activity apply the layouts it holds
 * as pending; the start and repeat callbacks do nothing.
 */
package app.video.call;

import android.view.animation.Animation;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

public final class ActionOnAnimationEnd implements Animation.AnimationListener {
    public final VideoCallFrameActivity activity;

    public ActionOnAnimationEnd(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Both pending fields are read when the animation ends, so the values set last before it
        // finished are the ones applied.
        this.activity.applyLayout(this.activity.pendingPrimaryLayout, this.activity.pendingSecondaryLayout);
    }
}
