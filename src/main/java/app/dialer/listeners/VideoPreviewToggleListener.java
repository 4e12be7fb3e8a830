/*
 * Toggles outgoing video on the call screen. Each click flips videoPreviewEnabled, sends the new
 * video status (1 on, 0 off) for the call id, and updates the audio controls. It then restyles the
 * toggle button and shows or hides the local preview, the video container and the second end-call
 * button. Turning video off also restores both control bars and resets the expanded and swapped
 * flags before the layouts are recomputed.
 */
package app.dialer.listeners;

import android.view.View;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import timber.log.Timber;

public final class VideoPreviewToggleListener
        implements View.OnClickListener {

    public final CallFrameGUIActivityAppRTC callFrame;

    public VideoPreviewToggleListener(CallFrameGUIActivityAppRTC callFrame) {
        this.callFrame = callFrame;
    }

    @Override
    public void onClick(View view) {
        if (!callFrame.videoPreviewEnabled) {
            callFrame.videoPreviewEnabled = true;
            CallFrameGUIActivityAppRTC.sendVideoStatus(callFrame, callFrame.callId, 1);
            // updateAudioControls gets the opposite of the new video state: false when video turns
            // on, true when it turns off.
            callFrame.updateAudioControls(false);
        } else {
            callFrame.videoPreviewEnabled = false;
            CallFrameGUIActivityAppRTC.sendVideoStatus(callFrame, callFrame.callId, 0);
            callFrame.updateAudioControls(true);
        }
        // This is read back after the flip, so the rest of the method follows the new state.
        final boolean newOutgoingVideoPreviewStatus = callFrame.videoPreviewEnabled;
        Timber.w("switchVideoPreviewStatus(): " + newOutgoingVideoPreviewStatus);
        if (newOutgoingVideoPreviewStatus) {
            callFrame.videoToggleButton.setImageResource(R.drawable.switch_video_to_audio_active);
        } else {
            callFrame.videoToggleButton.setImageResource(R.drawable.ic_call_window_video);
        }
        if (newOutgoingVideoPreviewStatus) {
            callFrame.localVideoView.setVisibility(View.VISIBLE);
            callFrame.videoContainer.setVisibility(View.VISIBLE);
            // With video on, the spacer is hidden but still takes space (INVISIBLE) while the
            // second end-call button is shown; turning video off reverses both.
            callFrame.findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
            callFrame.findViewById(R.id.ll_end_call_button_two).setVisibility(View.VISIBLE);
            callFrame.showLocalVideo();
            // This places the local preview surface above other media surfaces in the window so it
            // stays visible.
            callFrame.localVideoView.setZOrderMediaOverlay(true);
            callFrame.updateVideoLayout();
            callFrame.updateControlsLayout();
        } else {
            callFrame.localVideoView.setVisibility(View.GONE);
            callFrame.videoContainer.setVisibility(View.GONE);
            callFrame.findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
            callFrame.findViewById(R.id.ll_end_call_button_two).setVisibility(View.GONE);

            // Both bars are made visible again; WebRtcAnimationTimerTask only hides them while
            // video is on, so they stay shown.
            callFrame.topControls.setVisibility(View.VISIBLE);
            callFrame.bottomControls.setVisibility(View.VISIBLE);

            // Resetting these flags before updateVideoLayout makes the layout return to its
            // default arrangement.
            callFrame.videoExpanded = false;
            callFrame.videoSwapped = false;
            callFrame.updateVideoLayout();
            callFrame.updateControlsLayout();
        }
    }
}
