/*
 * Runs the video call screen: it waits for the call to connect, either already active at creation
 * or announced by a "connected" local broadcast, then starts the receive, encode and packetize
 * threads at most once and stops them in onDestroy. Touches on the video root show both control
 * groups and stamp lastInteractionTime, and a timer task that is handed this activity runs every
 * second. The end button only asks DialerService to hang up; the screen closes when an "ended"
 * broadcast arrives.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.sip.DummyVideoSender;
import app.ui.StreamSession;
import app.video.call.DecoderBroadcaster;
import app.video.call.HideOnAnimationEnd;
import app.video.call.IdleControlsTask;
import app.video.rtp.H264PacketHandler;
import broadcast.LocalBroadcaster;
import media.MediaFrame;
import rtp.H264Packetizer;
import timber.log.Timber;

/**
 * The video call screen: once the call is answered the camera frames go through the encoder and
 * H264Packetizer to the other end, and the received H.264 packets through H264PacketHandler to the
 * VideoPlayer. The controls fade after 5 s without a touch.
 */
public class VideoCallFrameActivity extends BaseActivity {
    /**
     * Bound to the main looper, so work posted to it from the timer or worker threads runs on the
     * UI thread.
     */
    public Handler handler;
    /**
     * Wall-clock milliseconds of the last touch on the video root; onCreate also sets it, so idle
     * time counts from when the screen opens.
     */
    public long lastInteractionTime;
    public View primaryControls, secondaryControls;
    public Animation primaryControlsAnimation, secondaryControlsAnimation;
    public String callNumber;
    public TextView statusText;
    public final VideoPlayer videoPlayer = new VideoPlayer();
    public final StreamSession session = new StreamSession();
    /**
     * Non-null once startVideo has got past building it; this is the guard that keeps video from
     * starting twice.
     */
    public H264PacketHandler receiver;
    public H264Packetizer packetizer;
    /**
     * A daemon timer, so its thread does not keep the process alive; onDestroy cancels it.
     */
    private final Timer controlsTimer = new Timer("VideoControls", true);

    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other state, or a missing extra, is ignored.
            String state = intent.getStringExtra("call_state");
            if ("connected".equals(state)) startVideo();
            else if ("ended".equals(state)) finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call_frame);
        handler = new Handler(Looper.getMainLooper());
        callNumber = getIntent().getStringExtra("number");
        statusText = findViewById(R.id.tvCallStatus);
        ((TextView) findViewById(R.id.tvCallNumber)).setText(callNumber);
        primaryControls = findViewById(R.id.primaryControls);
        secondaryControls = findViewById(R.id.secondaryControls);
        primaryControlsAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        secondaryControlsAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        primaryControlsAnimation.setAnimationListener(new HideOnAnimationEnd(this));
        findViewById(R.id.videoRoot).setOnClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            primaryControls.setVisibility(View.VISIBLE);
            secondaryControls.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.btnEndCall).setOnClickListener(v -> LocalBroadcaster.getInstance(this)
                .sendBroadcast(new Intent(DialerService.GUI_ACTION).putExtra("endcall", callNumber)));
        lastInteractionTime = System.currentTimeMillis();
        // The first run comes after one second, then one every second.
        controlsTimer.schedule(new IdleControlsTask(this), 1000, 1000);
        LocalBroadcaster.getInstance(this).registerReceiver(callReceiver, new IntentFilter(DialerService.CALL_ACTION));
        // Starts video at once when the call is already active; otherwise a later "connected"
        // broadcast starts it.
        if (SIPProvider.isCallActive()) startVideo();
    }

    /** Starts receiving and sending video on SIPProvider.videoSocket. */
    public void startVideo() {
        // A repeated "connected" broadcast, or one that arrives after onCreate already started
        // video, returns here.
        if (receiver != null) return;
        try {
            DecoderBroadcaster.broadcastPending = true;
            receiver = new H264PacketHandler(videoPlayer);
            new Thread(receiver, "VideoReceiver").start();
            BlockingQueue<MediaFrame> frames = new LinkedBlockingQueue<>();
            // The encoder must exist before the packetizer, which copies its SPS and PPS bytes;
            // both are built on the same frames queue.
            session.encoder = new Encoder(frames);
            packetizer = new H264Packetizer(frames);
            packetizer.spsBytes = session.encoder.sps;
            packetizer.ppsBytes = session.encoder.pps;
            new Thread(packetizer, "VideoPacketizer").start();
            new Thread(new DummyVideoSender(), "DummyVideo").start();
            session.encoding = true;
            statusText.setText(R.string.video_call_connected);
        } catch (Exception e) {
            // Clears running on whichever part was already built and nulls both fields, so the
            // guard at the top of this method lets a later call try again.
            Timber.e(e, "startVideo");
            DecoderBroadcaster.broadcastPending = false;
            if (receiver != null) receiver.running = false;
            if (packetizer != null) packetizer.running = false;
            receiver = null;
            packetizer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a late "connected" broadcast cannot restart video during
        // teardown.
        LocalBroadcaster.getInstance(this).unregisterReceiver(callReceiver);
        controlsTimer.cancel();
        session.encoding = false;
        DecoderBroadcaster.broadcastPending = false;
        if (receiver != null) receiver.running = false;
        if (packetizer != null) packetizer.running = false;
        // Stopping the player also drops any queued frames.
        videoPlayer.stop();
        super.onDestroy();
    }
}
