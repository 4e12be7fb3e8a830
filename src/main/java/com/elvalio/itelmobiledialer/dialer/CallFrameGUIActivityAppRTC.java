/*
 * Sets up one WebRTC call screen: onCreate reads number, callId and incoming from the intent, sets
 * the static isOutgoingCall, builds the DTMF pad, creates a PeerConnectionClient from
 * PeerConnectionParams and starts a repeating WebRtcAnimationTimerTask. The view helpers below
 * switch the video, controls and audio-only parts from the boolean fields. sendEvent and
 * sendVideoStatus carry messages to DialerService and the peer. Teardown goes through
 * EndActivityRunnable or onDestroy, and both close and null the client.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.GridLayout;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.apprtc.PeerConnectionParams;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.webrtc.DtmfSender;

import app.dialer.listeners.WebRtcAnimationTimerTask;
import app.dialer.listeners.AvatarLoadRunnable;
import app.dialer.listeners.DtmfKeyClickListener;
import app.dialer.listeners.EndActivityTask;
import app.dialer.listeners.HideVideoPanelClickListener;
import app.dialer.listeners.VideoPreviewToggleListener;
import broadcast.LocalBroadcaster;
import calls.IceSender;
import rtc.PeerConnectionClient;

/**
 * The WebRTC call screen: ICE candidates and video status go to the peer through IceSender, DTMF
 * both as a dialer command and in the media path, and the video preview can be switched on and off.
 */
public class CallFrameGUIActivityAppRTC extends BaseActivity {
    /**
     * Static, so it holds the direction of the most recently created call screen; it is the
     * inverse of the incoming extra.
     */
    public static boolean isOutgoingCall;
    public static boolean bufferIceCandidates = true;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable pendingRunnable;
    public String dialNumber, callId, peerId;
    public final List<String> savedCandidates = new ArrayList<>();
    public final List<String> pendingCandidates = new ArrayList<>();
    public final List<String> pendingCandidatesBackup = new ArrayList<>();
    public PeerConnectionParams signalingParameters;
    public PeerConnectionClient peerConnectionClient;
    /**
     * controlsVisible starts true, so the top and bottom controls show until updateControlsLayout
     * hides them.
     */
    public boolean iceConnected, holdActive, muteActive, callEnded, controlsVisible = true;
    public boolean videoPreviewEnabled, videoExpanded, videoSwapped;
    public long lastInteractionTime;
    public ImageView avatarView, contactImage, videoToggleButton;
    public View topControls, bottomControls, overlayView, videoContainer;
    public SurfaceView localVideoView;
    public Animation topControlsHideAnimation, bottomControlsHideAnimation;
    public final DtmfSender dtmfSender = new DtmfSender();
    public ToneGenerator dtmfTone;
    public boolean audioEnabled;
    public final Timer idleTimer = new Timer();

    public final class EndActivityRunnable implements Runnable {
        @Override
        public void run() {
            // callEnded is set before teardown; the client is closed and nulled so that onDestroy,
            // finding null, does not close it again.
            callEnded = true;
            if (peerConnectionClient != null) {
                peerConnectionClient.close();
                peerConnectionClient = null;
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_frame_apprtc);
        Intent intent = getIntent();
        dialNumber = intent.getStringExtra("number");
        peerId = dialNumber;
        callId = intent.getStringExtra("callId");
        isOutgoingCall = !intent.getBooleanExtra("incoming", false);
        ((TextView) findViewById(R.id.tvCallNumber)).setText(dialNumber);
        // contactImage and avatarView refer to the same view.
        contactImage = avatarView = findViewById(R.id.ivContactImage);
        topControls = findViewById(R.id.llTopControls);
        bottomControls = findViewById(R.id.llBottomControls);
        overlayView = findViewById(R.id.llDtmfPad);
        videoContainer = findViewById(R.id.flVideoContainer);
        localVideoView = findViewById(R.id.svLocalVideo);
        videoToggleButton = findViewById(R.id.ivVideoToggle);
        videoToggleButton.setImageResource(R.drawable.ic_call_window_video);
        videoToggleButton.setOnClickListener(new VideoPreviewToggleListener(this));
        topControlsHideAnimation = new AlphaAnimation(1f, 0f);
        bottomControlsHideAnimation = new AlphaAnimation(1f, 0f);
        dtmfTone = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
        // The layout must make llDtmfPad a GridLayout, or this cast throws ClassCastException.
        GridLayout pad = (GridLayout) overlayView;
        String[] keys = "0 1 2 3 4 5 6 7 8 9 * 0 #".split(" ");
        // Same labels as the RTP screen: keys[0] is skipped, and keys 10, 11 and 12 label *, 0 and
        // #; DtmfKeyClickListener receives that index.
        for (int key = 1; key <= 12; key++) {
            Button b = new Button(this);
            b.setText(keys[key]);
            b.setOnClickListener(new DtmfKeyClickListener(this, key));
            pad.addView(b);
        }
        // Returning true consumes the long press, so no click follows it.
        pad.setOnLongClickListener(v -> {
            new HideVideoPanelClickListener(this).onClick(v);
            return true;
        });
        findViewById(R.id.btnEndCall).setOnClickListener(v -> {
            // The endcall command goes out before EndActivityTask runs on this thread.
            sendEvent("endcall", dialNumber);
            new EndActivityTask(this).run();
        });
        handler.post(new AvatarLoadRunnable(this));
        // The parameters hold an empty list and the outgoing flag read above, so isOutgoingCall
        // must be set before this line.
        signalingParameters = new PeerConnectionParams(new ArrayList<>(), isOutgoingCall, null);
        peerConnectionClient = new PeerConnectionClient(this, signalingParameters);
        // First run 5 s after creation, then every second until onDestroy cancels the timer; this
        // is one repeating task, unlike the per-touch tasks of the RTP screen.
        idleTimer.schedule(new WebRtcAnimationTimerTask(this), 5000, 1000);
    }

    /** A command to DialerService on the dialerguiintent channel. */
    public void sendEvent(String key, String value) {
        // Stamps the time of this interaction, as onVideoViewTapped does.
        lastInteractionTime = System.currentTimeMillis();
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(DialerService.GUI_ACTION).putExtra(key, value));
    }

    public static void sendVideoStatus(CallFrameGUIActivityAppRTC activity, String callId, int status) {
        // The status travels as decimal text, so 1 becomes "1", addressed by callId and by peerId,
        // which onCreate set to the dialed number.
        IceSender.send(activity, "VIDEO_STATUS", callId, activity.peerId, String.valueOf(status));
    }

    public void setAudioEnabled(boolean enabled) {
        // Only stores the flag; no audio is switched here.
        audioEnabled = enabled;
    }

    /** The audio-only controls show while the video preview is off. */
    public void updateAudioControls(boolean audioOnly) {
        // true shows the contact image, and false removes it from the layout.
        contactImage.setVisibility(audioOnly ? View.VISIBLE : View.GONE);
    }

    public void showLocalVideo() {
        localVideoView.setVisibility(View.VISIBLE);
    }

    public void updateVideoLayout() {
        // Expanded doubles the local preview in both directions, so a 160-pixel-wide view draws
        // 320 wide; otherwise the scale returns to 1.
        localVideoView.setScaleX(videoExpanded ? 2f : 1f);
        localVideoView.setScaleY(videoExpanded ? 2f : 1f);
    }

    public void updateControlsLayout() {
        // GONE rather than INVISIBLE, so hidden controls also give up their layout space.
        int v = controlsVisible ? View.VISIBLE : View.GONE;
        topControls.setVisibility(v);
        bottomControls.setVisibility(v);
    }

    public void onVideoViewTapped() {
        lastInteractionTime = System.currentTimeMillis();
        // Each tap flips between normal and double size.
        videoExpanded = !videoExpanded;
        updateVideoLayout();
    }

    @Override
    public void onDestroy() {
        idleTimer.cancel();
        if (dtmfTone != null) dtmfTone.release();
        // The client is closed here only if EndActivityRunnable has not already done so.
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        super.onDestroy();
    }
}
