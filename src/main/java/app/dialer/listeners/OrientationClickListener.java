/*
 * Click handler that stores the display's current rotation in DecoderBroadcaster.frameCount. It
 * then passes that value, the controls-visible flag and the avatar view to the activity's
 * orientation handler.
 */
package app.dialer.listeners;

import android.view.View;

import app.video.call.DecoderBroadcaster;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class OrientationClickListener implements View.OnClickListener {
    public final CallFrameGUIActivity activity;

    public OrientationClickListener(CallFrameGUIActivity callFrameGUIActivity) {
        this.activity = callFrameGUIActivity;
    }

    @Override
    public void onClick(View view) {
        // The field is static, so any other reader sees the last rotation stored here.
        DecoderBroadcaster.frameCount = this.activity.getWindowManager().getDefaultDisplay().getRotation();
        this.activity.orientationHandler.onRotate(this.activity.controlsVisible, this.activity.avatarView, DecoderBroadcaster.frameCount);
    }
}
