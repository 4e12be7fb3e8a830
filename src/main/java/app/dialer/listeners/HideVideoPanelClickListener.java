/*
 * Clears the controls-visible flag and shrinks the overlay view to zero scale over 200 ms;
 * OverlayHideListener receives the animation callbacks.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

public final class HideVideoPanelClickListener implements View.OnClickListener {
    public final CallFrameGUIActivityAppRTC activity;

    public HideVideoPanelClickListener(CallFrameGUIActivityAppRTC appRTC) {
        this.activity = appRTC;
    }

    @Override
    public void onClick(View view) {
        this.activity.controlsVisible = false;
        this.activity.overlayView.animate().scaleY(0.0f).scaleX(0.0f).setDuration(200).setListener(new OverlayHideListener(this.activity));
    }
}
