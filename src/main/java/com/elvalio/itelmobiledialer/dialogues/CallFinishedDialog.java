/*
 * Shows a brief windowless screen after a call, filled from the "title", "message" and
 * "show_duration" intent extras. It closes on Cancel, after three seconds, or on a local broadcast
 * on the dialer GUI action that carries one of five keys. onCreate registers the receiver and
 * starts the timer, and onDestroy releases both, so each way of closing cleans up. finish() is
 * overridden to drop the exit animation.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.babilonm.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class CallFinishedDialog extends Activity {


    public String title;
    public String message;
    public String duration;

    private Timer timer;

    /**
     * Passing zero for both resources removes the close animation on every exit path.
     */
    @Override
    public final void  finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_call_finished_dialog);

        // Pairs with the unregister in onDestroy, and both calls use the same closeReceiver field
        // instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        SharedPreferences prfs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        getIntent().getStringExtra("number");

        title = getIntent().getStringExtra("title");
        if (title != null) {
            // The layout must contain the title view.
            TextView titleText = findViewById(R.id.title);
            titleText.setText(title);
        }

        message = getIntent().getStringExtra("message");
        if (message != null) {
            findViewById(R.id.confirmation_message).setVisibility(View.VISIBLE);
            TextView messageText = findViewById(R.id.confirmation_message);
            messageText.setText(message);
        } else
            findViewById(R.id.confirmation_message).setVisibility(View.GONE);

        duration = getIntent().getStringExtra("show_duration");
        // A null duration hides the line with GONE. Otherwise the duration is appended as given to
        // the localized label, so an extra of "02:15" shows as that label followed by 02:15.
        if (duration != null) {
            findViewById(R.id.call_duration).setVisibility(View.VISIBLE);
            TextView durationText = findViewById(R.id.call_duration);
            durationText.setText(getString(R.string.call_duration) + duration);
        } else
            findViewById(R.id.call_duration).setVisibility(View.GONE);


        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The call-back button is hidden here, which leaves Cancel as the only button.
        findViewById(R.id.buttonCallBack).setVisibility(View.GONE);



        timer = new Timer();
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Closes the screen after 3000 ms. The TimerTask runs on the Timer's own thread, and any
        // exception from finish() is printed and swallowed.
        timer.schedule(timertask, 3000);


    }

    /**
     * Closes the screen when the broadcast extras contain startcall, startvideocall,
     * startpaidcall, callivr or Close_call_dailogs. The value stored under the key is not read,
     * and intents without extras are ignored.
     */
    public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    if (bundle.containsKey("startcall")) {
                        finish();
                    } else if (bundle.containsKey("startvideocall")) {
                        finish();
                    } else if (bundle.containsKey("startpaidcall")) {
                        finish();
                    } else if (bundle.containsKey("callivr")) {
                        finish();
                    } else if (bundle.containsKey("Close_call_dailogs")) {
                        finish();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public final void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);

        // The null check covers a teardown that happens before onCreate reached the timer.
        // Cancelling stops the pending auto-close from firing on a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }

        super.onDestroy();
    }
}
