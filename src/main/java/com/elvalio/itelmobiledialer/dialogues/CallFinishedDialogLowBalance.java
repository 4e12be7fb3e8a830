/*
 * Post-call screen for a low balance that offers a top-up and, for numbers not known as
 * subscribers, an SMS invite. It reads the "number", "title" and "message" extras and hides the
 * duration line. It closes on a button press, after ten seconds, or on a local broadcast on the
 * dialer GUI action that carries one of five keys. onCreate registers the receiver and starts the
 * timer, and onDestroy unregisters and cancels both. finish() drops the exit animation for all of
 * these paths.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import messaging.MessageDatabase;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CallFinishedDialogLowBalance extends Activity {


    public String number;
    public String title;
    public String message;
    public static final int defaultCode = 0;
    private Timer timer;

    @Override
    public final void  finish() {
        super.finish();
        // Passing zero for both resources turns off the close animation on every exit path.
        overridePendingTransition(0, 0);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_call_finished_dialog);

        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        SharedPreferences prfs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // A missing number becomes the literal "Unknown", which the invite check below treats as
        // having no number.
        number = getIntent().getStringExtra("number");
        if (number == null)
            number = "Unknown";

        title = getIntent().getStringExtra("title");
        if (title != null) {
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

        // This screen never shows a call duration, even though the layout has that view.
        findViewById(R.id.call_duration).setVisibility(View.GONE);;

        Button buttonNo = findViewById(R.id.buttonCancel);

        // Known subscribers and a missing number get no invite. For everyone else, the Cancel
        // button is reused as an Invite button that texts sms_body to the number.
        if ("Unknown".equals(number) || MessageDatabase.getInstance(this).subscriberExists(number))
        {
            // With Cancel hidden, Top-up is the only button left.
            buttonNo.setVisibility(View.GONE);
        }
        else
        {
            buttonNo.setVisibility(View.VISIBLE);

            buttonNo.setText(getString(R.string.menu_invite));

            findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String destinationAddress = number;
                    String text = getString(R.string.sms_body);

                    SmsManager smsManager = SmsManager.getDefault();
                    PendingIntent sentPI = PendingIntent.getBroadcast(CallFinishedDialogLowBalance.this, 0,
                            new Intent("sms_sent"), 0);

                    PendingIntent deliveredPI = PendingIntent.getBroadcast(CallFinishedDialogLowBalance.this, 0,
                            new Intent("sms_delivered"), 0);

                    //Check whether the length of the sms exceeds 160 characters
                    if (text.length() > 160) {
                        ArrayList<String> messageList = smsManager.divideMessage(text);
                        smsManager.sendMultipartTextMessage(destinationAddress, null, messageList, null, null);
                    } else {
                        //Send the sms
                        smsManager.sendTextMessage(destinationAddress, null, text, sentPI,
                                deliveredPI);
                    }

                    // The screen closes as soon as the send is handed to SmsManager, without
                    // waiting for the sent or delivered broadcasts.
                    finish();
                }
            });
        }

        Button buttonCall = findViewById(R.id.buttonCallBack);
        buttonCall.setText(getString(R.string.menu_topup));
        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Top-up opens DashboardActivity with an empty "show_topup" extra and then closes
                // this screen.
                Intent i = new Intent(CallFinishedDialogLowBalance.this, DashboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("show_topup", "");
                startActivity(i);
                finish();
            }
        });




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

        // Closes the screen after 10000 ms, longer than the three seconds used by the plain
        // call-finished screen. Errors from finish() on the timer thread are printed and ignored.
        timer.schedule(timertask, 10000);


    }

    /**
     * Any of startcall, startvideocall, startpaidcall, callivr or Close_call_dailogs in the extras
     * closes the screen. The value under the key is not read, and intents without extras do
     * nothing.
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
        // Cancelling the timer keeps the ten-second task from finishing an activity that is
        // already destroyed.
        if (timer != null)
            timer.cancel();


        super.onDestroy();
    }
}
