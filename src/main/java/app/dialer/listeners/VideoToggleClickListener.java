/*
 * Toggles video for the current call. When registered with SIP, it flips the shared
 * DecoderBroadcaster.broadcastPending flag and tells the activity the new preview state for the
 * call number. It then lays out the screen for video or audio according to that same flag. When
 * not registered, it only broadcasts a call switch request carrying the call number. The flag is
 * static, so every reader sees the state set here.
 */
package app.dialer.listeners;

import android.content.Intent;
import android.view.View;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import broadcast.LocalBroadcaster;
import app.video.call.DecoderBroadcaster;

import timber.log.Timber;

public final class VideoToggleClickListener implements View.OnClickListener {
    public final CallFrameGUIActivity activity;

    public VideoToggleClickListener(CallFrameGUIActivity callFrameGUIActivity) {
        this.activity = callFrameGUIActivity;
    }

    @Override
    public void onClick(View view) {
        if (SIPProvider.registered) {
            if (!DecoderBroadcaster.broadcastPending) {
                DecoderBroadcaster.broadcastPending = true;
                // The preview state passed is 1 when the flag turns on and 0 when it turns off.
                CallFrameGUIActivity.setVideoPreview(this.activity, this.activity.callNumber, 1);
            } else {
                DecoderBroadcaster.broadcastPending = false;
                CallFrameGUIActivity.setVideoPreview(this.activity, this.activity.callNumber, 0);
            }
            // The flag is read after the flip, so the layout below follows the new state: false
            // before the click means the video layout is shown now.
            boolean broadcastPending = DecoderBroadcaster.broadcastPending;
            CallFrameGUIActivity callFrameGUIActivity = this.activity;
            Timber.w("switchVideoPreviewStatus(): " + broadcastPending);
            if (broadcastPending) {
                callFrameGUIActivity.videoToggleIcon.setImageResource(R.drawable.switch_video_to_audio_active);
            } else {
                callFrameGUIActivity.videoToggleIcon.setImageResource(R.drawable.ic_call_window_video);
            }
            if (broadcastPending) {
                // Visibility values: 0 shows a view, 4 hides it but keeps its space, and 8 removes
                // it from the layout.
                callFrameGUIActivity.localVideoView.setVisibility(0);
                callFrameGUIActivity.previewView.setVisibility(8);
                callFrameGUIActivity.cameraControls.setVisibility(0);
                callFrameGUIActivity.findViewById(R.id.endcall_button_space).setVisibility(4);
                callFrameGUIActivity.findViewById(R.id.ll_end_call_button_two).setVisibility(0);
                callFrameGUIActivity.enableVideoUi();
                // Places the local video surface above other media surfaces in the window.
                callFrameGUIActivity.localVideoView.setZOrderMediaOverlay(true);
                callFrameGUIActivity.refreshLayout();
                callFrameGUIActivity.refreshControls();
                return;
            }
            callFrameGUIActivity.localVideoView.setVisibility(8);
            callFrameGUIActivity.previewView.setVisibility(8);
            callFrameGUIActivity.cameraControls.setVisibility(8);
            callFrameGUIActivity.findViewById(R.id.endcall_button_space).setVisibility(0);
            callFrameGUIActivity.findViewById(R.id.ll_end_call_button_two).setVisibility(8);
            callFrameGUIActivity.localOverlay.setVisibility(0);
            callFrameGUIActivity.remoteOverlay.setVisibility(0);
            // Both video flags are cleared only on this audio path.
            callFrameGUIActivity.videoPreviewActive = false;
            callFrameGUIActivity.videoActive = false;
            callFrameGUIActivity.refreshLayout();
            callFrameGUIActivity.refreshControls();
            return;
        }
        // Not registered: ask the dialer to switch the call
        CallFrameGUIActivity callFrameGUIActivity2 = this.activity;
        String str = callFrameGUIActivity2.callNumber;
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("callswitch", str);
        LocalBroadcaster.getInstance(callFrameGUIActivity2).sendBroadcast(intent);
    }
}
