/*
 * On tap, reads the current display rotation into the static DecoderBroadcaster.frameCount and
 * passes it to the activity's video handler together with the video width and height.
 */
package app.dialer.listeners;

import android.view.View;

import app.video.call.DecoderBroadcaster;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class RotationClickListener implements View.OnClickListener {
    public final CallFrameGUIActivity activity;

    public RotationClickListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DecoderBroadcaster.frameCount = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Any exception from setFrameRotation is printed and swallowed, so a failing tap does not
        // crash the screen; frameCount keeps the new rotation even then.
        try {
            activity.videoHandler.setFrameRotation(activity.videoWidth, activity.videoHeight, DecoderBroadcaster.frameCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
