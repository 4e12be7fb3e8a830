/*
 * Drives one RTP call screen: onCreate fills the views from the number and incoming extras, builds
 * twelve DTMF buttons and registers callReceiver on CALL_ACTION. Buttons send commands through
 * sendAction, and each touch calls onTouched, which stamps lastTouchTime and queues an
 * AnimationTimerTask on idleTimer 5 s later. callReceiver updates the duration and state, hides
 * the answer button on connected and runs EndActivityRunnable on ended. onDestroy cancels the
 * timer, releases the tone generator and unregisters the receiver.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.GridLayout;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.Timer;

import app.dialer.listeners.AnimationTimerTask;
import app.dialer.listeners.RtpCallAvatarLoadRunnable;
import app.dialer.listeners.RtpCallDtmfKeyClickListener;
import app.dialer.listeners.EndActivityRunnable;
import app.dialer.listeners.HideButtonClickListener;
import broadcast.LocalBroadcaster;

/**
 * The RTP call screen: the number, the call state and timer from DialerService's call broadcast,
 * answer (incoming), hold, DTMF keys and hang-up, which it sends as dialerguiintent commands.
 * The DTMF keys sit in a popup; the controls fade after 5 s without a touch.
 */
public class CallFrameGUIActivity extends BaseActivity {
    /**
     * Set true when a connected state arrives and false by FinishRunnable; volatile so that other
     * threads see the latest value.
     */
    public static volatile boolean isCallActive;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable pendingRunnable;
    public String callNumber;
    public String contactNumber;
    public ImageView contactImage;
    public long lastTouchTime;
    public TextView statusView;
    public TextView durationView;
    public Button answerButton;
    public boolean popupShown;
    public View popupView;
    public NumberView dtmfDisplay;
    public TonePlayer tonePlayer;
    public View localOverlay, remoteOverlay;
    public Animation fadeInAnim, fadeOutAnim;
    /**
     * Runs on a daemon thread named CallFrameIdle, so a pending task does not keep the process
     * alive.
     */
    public final Timer idleTimer = new Timer("CallFrameIdle", true);

    /** Plays DTMF tones 0-9, 10 (*) and 11 (#), as ToneGenerator numbers them. */
    public static final class TonePlayer {
        /**
         * Volume 80 on ToneGenerator's 0 to 100 scale, played on the DTMF stream.
         */
        public final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

        public void playTone(int tone) {
            // Each tone lasts 150 ms and then stops on its own.
            generator.startTone(tone, 150);
        }
    }

    public final class FinishRunnable implements Runnable {
        @Override
        public void run() {
            // Cleared before finish so that readers of the flag see the call as over.
            isCallActive = false;
            finish();
        }
    }

    public final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("call_state");
            String duration = intent.getStringExtra("display_duration");
            if (duration != null) durationView.setText(duration);
            if (state == null) return;
            statusView.setText(state);
            // connected marks the call active and removes the answer button that an incoming call
            // showed; ended runs EndActivityRunnable at once on this thread; any other state only
            // changes the text.
            if (state.equals("connected")) {
                isCallActive = true;
                answerButton.setVisibility(View.GONE);
            } else if (state.equals("ended")) {
                new EndActivityRunnable(CallFrameGUIActivity.this).run();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_frame);
        callNumber = getIntent().getStringExtra("number");
        contactNumber = callNumber;
        boolean incoming = getIntent().getBooleanExtra("incoming", false);
        contactImage = findViewById(R.id.ivContactImage);
        statusView = findViewById(R.id.tvCallStatus);
        durationView = findViewById(R.id.tvCallDuration);
        answerButton = findViewById(R.id.btnAnswer);
        ((TextView) findViewById(R.id.tvCallNumber)).setText(callNumber);
        // Without the incoming extra the call counts as outgoing: the status reads calling and
        // there is no answer button.
        statusView.setText(incoming ? "incoming" : "calling");
        answerButton.setVisibility(incoming ? View.VISIBLE : View.GONE);
        answerButton.setOnClickListener(v -> sendAction("acceptcall", callNumber));
        findViewById(R.id.btnEndCall).setOnClickListener(v -> sendAction("endcall", callNumber));
        Button hold = findViewById(R.id.btnHold);
        hold.setOnClickListener(v -> {
            // The new hold state is the inverse of SIPProvider.onHold at the moment of the tap,
            // and the label flips right away without waiting for a reply.
            boolean newHold = !SIPProvider.onHold;
            Intent intent = new Intent(DialerService.GUI_ACTION).putExtra("hold", newHold);
            LocalBroadcaster.getInstance(this).sendBroadcast(intent);
            hold.setText(newHold ? "Resume" : "Hold");
        });
        popupView = findViewById(R.id.llDtmfPopup);
        dtmfDisplay = findViewById(R.id.nvDtmfDisplay);
        tonePlayer = new TonePlayer();
        GridLayout pad = findViewById(R.id.llDtmfPad);
        String[] keys = "0 1 2 3 4 5 6 7 8 9 * 0 #".split(" ");
        // Index 0 of keys is skipped, so keys 1 to 9 label 1 to 9, key 10 labels *, key 11 labels
        // 0 and key 12 labels #; that index is what RtpCallDtmfKeyClickListener receives.
        for (int key = 1; key <= 12; key++) {
            Button b = new Button(this);
            b.setText(keys[key]);
            b.setOnClickListener(new RtpCallDtmfKeyClickListener(this, key));
            pad.addView(b);
        }
        findViewById(R.id.btnHideDtmf).setOnClickListener(new HideButtonClickListener(this));
        findViewById(R.id.btnKeypad).setOnClickListener(v -> {
            popupShown = true;
            popupView.setVisibility(View.VISIBLE);
            // ViewPropertyAnimator keeps its last listener, so null drops any listener left by an
            // earlier animation on this view.
            popupView.animate().scaleX(1).scaleY(1).setDuration(200).setListener(null);
        });
        localOverlay = contactImage;
        remoteOverlay = findViewById(R.id.llCallControls);
        fadeInAnim = new AlphaAnimation(0.5f, 1f);
        fadeOutAnim = new AlphaAnimation(1f, 0f);
        // The fade-out runs 500 ms, and fillAfter keeps the views transparent afterwards until
        // clearAnimation in onTouched restores them.
        fadeOutAnim.setDuration(500);
        fadeOutAnim.setFillAfter(true);
        findViewById(R.id.callFrameRoot).setOnClickListener(v -> onTouched());
        // Starts the first idle countdown, as if the screen had just been touched.
        onTouched();
        handler.post(new RtpCallAvatarLoadRunnable(this));
        // Registered last, after every view the receiver writes to exists.
        LocalBroadcaster.getInstance(this).registerReceiver(callReceiver, new IntentFilter(DialerService.CALL_ACTION));
    }

    /** A command to DialerService on the dialerguiintent channel. */
    public void sendAction(String key, String value) {
        // A command counts as a touch, so it also restarts the idle countdown.
        onTouched();
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(DialerService.GUI_ACTION).putExtra(key, value));
    }

    /** A touch shows the controls again; AnimationTimerTask fades them once 5 s pass without one. */
    public void onTouched() {
        lastTouchTime = System.currentTimeMillis();
        remoteOverlay.clearAnimation();
        // Each call queues its own task, so several can be pending at once; lastTouchTime always
        // holds the latest touch.
        idleTimer.schedule(new AnimationTimerTask(this), 5000);
    }

    @Override
    public void onDestroy() {
        // A cancelled Timer throws on schedule, so onTouched must not run after this.
        idleTimer.cancel();
        tonePlayer.generator.release();
        LocalBroadcaster.getInstance(this).unregisterReceiver(callReceiver);
        super.onDestroy();
    }
}
