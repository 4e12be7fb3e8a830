/*
 * Sets the call screen's overlay view to GONE when the animator finishes, so it no longer takes
 * layout space or touches. onAnimationEnd also runs after a cancel.
 */
package app.dialer.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

/** Removes the shrunk overlay once its hide animation ends. */
public final class OverlayHideListener extends AnimatorListenerAdapter {
    public final CallFrameGUIActivityAppRTC activity;

    public OverlayHideListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.overlayView.setVisibility(View.GONE);
    }
}
