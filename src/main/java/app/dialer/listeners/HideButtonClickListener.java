/*
 * Hides the call screen's popup by clearing popupShown at once and then shrinking the popup to
 * zero scale over 200 ms with a HideAnimationListener attached, so the flag reads false while it
 * is still shrinking.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class HideButtonClickListener implements View.OnClickListener {
    public final CallFrameGUIActivity activity;

    public HideButtonClickListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.popupShown = false;
        activity.popupView.animate().scaleY(0).scaleX(0).setDuration(200).
                setListener(new HideAnimationListener(activity));
    }
}
