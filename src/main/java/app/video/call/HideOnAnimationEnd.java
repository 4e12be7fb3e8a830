/*
 * Animation listener that hides both control views when an animation ends, leaving the start and
 * repeat callbacks empty.
 */
package app.video.call;

import android.view.View;
import android.view.animation.Animation;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

public final class HideOnAnimationEnd implements Animation.AnimationListener {
    public final VideoCallFrameActivity activity;

    public HideOnAnimationEnd(VideoCallFrameActivity activity) {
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
        // INVISIBLE rather than GONE keeps the controls' space in the layout, so the views around
        // them do not shift when they disappear.
        this.activity.primaryControls.setVisibility(View.INVISIBLE);
        this.activity.secondaryControls.setVisibility(View.INVISIBLE);
    }
}
