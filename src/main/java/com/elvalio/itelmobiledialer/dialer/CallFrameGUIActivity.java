package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.dialer.listeners.AvatarLoadRunnable2;
import app.dialer.listeners.EndActivityRunnable;
import broadcast.LocalBroadcaster;

/**
 * The RTP call screen: the number, the call state and timer from DialerService's call broadcast,
 * answer (incoming), hold, DTMF keys and hang-up, which it sends as dialerguiintent commands.
 */
public class CallFrameGUIActivity extends BaseActivity {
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

    public final class FinishRunnable implements Runnable {
        @Override
        public void run() {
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
        statusView.setText(incoming ? "incoming" : "calling");
        answerButton.setVisibility(incoming ? View.VISIBLE : View.GONE);
        answerButton.setOnClickListener(v -> sendAction("acceptcall", callNumber));
        findViewById(R.id.btnEndCall).setOnClickListener(v -> sendAction("endcall", callNumber));
        Button hold = findViewById(R.id.btnHold);
        hold.setOnClickListener(v -> {
            Intent intent = new Intent(DialerService.GUI_ACTION).putExtra("hold", !SIPProvider.onHold);
            LocalBroadcaster.getInstance(this).sendBroadcast(intent);
            hold.setText(SIPProvider.onHold ? "Hold" : "Resume");
        });
        LinearLayout pad = findViewById(R.id.llDtmfPad);
        for (String key : "123456789*0#".split("")) {
            Button b = new Button(this);
            b.setText(key);
            b.setOnClickListener(v -> sendAction("send_dtmf", key));
            pad.addView(b);
        }
        handler.post(new AvatarLoadRunnable2(this));
        LocalBroadcaster.getInstance(this).registerReceiver(callReceiver, new IntentFilter(DialerService.CALL_ACTION));
    }

    /** A command to DialerService on the dialerguiintent channel. */
    public void sendAction(String key, String value) {
        lastTouchTime = System.currentTimeMillis();
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(DialerService.GUI_ACTION).putExtra(key, value));
    }

    @Override
    public void onDestroy() {
        LocalBroadcaster.getInstance(this).unregisterReceiver(callReceiver);
        super.onDestroy();
    }
}
