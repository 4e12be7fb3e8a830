package app.dialer.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

/** Takes the DTMF popup out of the layout once it has shrunk away. */
public final class HideAnimationListener extends AnimatorListenerAdapter {
    public final CallFrameGUIActivity activity;

    public HideAnimationListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.popupView.setVisibility(View.GONE);
    }
}
